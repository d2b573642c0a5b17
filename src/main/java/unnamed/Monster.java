package unnamed;

public final class Monster
{
    public int boundsWidth;
    public int boundsHeight;
    public int offsetX;
    public int offsetY;
    public int startX;
    public int startY;
    public int speedLevel;
    public Animation tileMap;
    public int tileRow;
    public int tileCol;
    public int lastTileX;
    public int lastTileY;
    public int bestScore;
    public int lives;
    public int timer;
    public boolean paused;
    public byte mode;
    public int scrollX;
    public int scrollY;
    public int targetX;
    public int targetY;
    public int maxDistance;
    public int minDistance;
    public int accumulator;
    public boolean visible;
    public byte direction;
    public boolean enabled;
    public int velocityX;
    public int velocityY;
    public int originX;
    public String title;
    public int frameIndex;
    public int frameCount;
    public int animTicks;
    public int animDelay;
    public int hitPoints;
    public int maxHitPoints;
    public Animation nextLayer;
    public Animation backLayer;
    public int focusX;
    public int focusY;
    public short[][] collisionGrid;
    public byte state;
    public ObjectList pathA;
    public int pathLength;
    public int pathIndex;
    public int pathCost;
    public ObjectList openList;
    public ObjectList closedList;
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;
    public int clipMinX;
    public int clipMinY;
    public int clipMaxX;
    public int clipMaxY;
    public int spawnX;
    public int spawnY;
    public Animation spriteA;
    public Animation spriteB;
    public int hudX;
    public int hudY;
    public int hudScore;
    public int scale;
    public short[] cache;
    public int cacheHead;
    public int cacheTail;
    public int cacheCount;
    public int regionX;
    public int regionY;
    public int regionSize;
    public int speed;
    public int attack;
    public int timerReset;
    public int hurtTicks;
    public int superArmor;
    public int anchorY;
    public int currentHeight;
    public int fireHits;
    public int colorIndex;
    public int hoverType;
    public int money;
    public byte element;
    public int aimX;
    public int fallIndex;
    public int invincibleTicks;
    public int lastHitFrame;
    public int shotsLeft;
    public int zAnim;

    public Monster()
    {
        // Default state: the min fields start at Integer.MAX_VALUE and the max fields at
        // Integer.MIN_VALUE so that the first point seen sets both bounds, and bestScore starts at
        // MIN_VALUE so that any score beats it.
        boundsWidth = 200;
        boundsHeight = 119;
        speedLevel = 7;
        bestScore = Integer.MIN_VALUE;
        lives = 2;
        maxDistance = 800;
        minDistance = 200;
        enabled = true;
        pathA = new ObjectList();
        openList = new ObjectList();
        closedList = new ObjectList();
        minX = Integer.MAX_VALUE;
        minY = Integer.MAX_VALUE;
        maxX = Integer.MIN_VALUE;
        maxY = Integer.MIN_VALUE;
        clipMinX = Integer.MAX_VALUE;
        clipMinY = Integer.MAX_VALUE;
        clipMaxX = Integer.MIN_VALUE;
        clipMaxY = Integer.MIN_VALUE;
        scale = 1;
        // A fixed buffer of six entries. cacheHead, cacheTail and cacheCount start at 0.
        cache = new short[6];
    }
}
