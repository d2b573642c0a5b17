package unnamed;

/**
 * An enemy on the map: position, action and facing, animation, body and attack boxes, health,
 * home range, status effects, drop table and the hit effects drawn over it.
 */
public final class Monster
{
    public int x;
    public int y;
    public int offsetX;
    public int id;
    public int code;
    public int savedY;
    public int action;
    public Animation animation;
    public int halfWidth;
    public int height;
    public int spawnIndex;
    public int lastTileY;
    public int pendingFacing;
    public int lives;
    public int cooldown;
    public boolean pushedBack;
    public byte mode;
    public int walkTimer;
    public int waitTimer;
    public int homeX;
    public int homeY;
    public int homeRange;
    public int sightRange;
    public int accumulator;
    public boolean hittable;
    public byte facing;
    public boolean enabled;
    public int health;
    public int maxHealth;
    public int level;
    public String name;
    public int frameIndex;
    public int hitStopTicks;
    public int damageTaken;
    public int dodgeChance;
    public int burnTicks;
    public int freezeTicks;
    public Animation burnAnim;
    public Animation freezeAnim;
    public int focusX;
    public int dissolveStep;
    public short[][] segments;
    public byte segmentCount;
    public ObjectList hitEffects;
    public int segmentTotal;
    public int pathIndex;
    public int pathCost;
    public ObjectList hitNumbers;
    public ObjectList missLabels;
    public int bodyX;
    public int bodyY;
    public int bodyWidth;
    public int bodyHeight;
    public int attackX;
    public int attackY;
    public int attackWidth;
    public int attackHeight;
    public int spawnX;
    public int spawnY;
    public Animation emote;
    public Animation bird;
    public int emoteTimer;
    public int respawnTicks;
    public int kind;
    public int scale;
    public short[] drops;
    public int skill;
    public int cacheTail;
    public int actionCounter;
    public int summonStage;
    public int regionY;
    public int regionSize;
    public int speed;
    public int attack;
    public int cooldownReset;
    public int hurtTicks;
    public int superArmor;
    public int topOffset;
    public int currentHeight;
    public int fireHits;
    public int paletteVariant;
    public int hoverType;
    public int money;
    public byte element;
    public int aimX;
    public int fallIndex;
    public int invincibleTicks;
    public int lastHitFrame;
    public int shotsLeft;
    public int windUpTicks;

    public Monster()
    {
        // Default state: the x and y of the body and attack boxes start at Integer.MAX_VALUE and
        // their width and height at Integer.MIN_VALUE so that the first part seen sets them, and
        // pendingFacing starts at MIN_VALUE, meaning no pending direction.
        x = 200;
        y = 119;
        action = 7;
        pendingFacing = Integer.MIN_VALUE;
        lives = 2;
        homeRange = 800;
        sightRange = 200;
        enabled = true;
        hitEffects = new ObjectList();
        hitNumbers = new ObjectList();
        missLabels = new ObjectList();
        bodyX = Integer.MAX_VALUE;
        bodyY = Integer.MAX_VALUE;
        bodyWidth = Integer.MIN_VALUE;
        bodyHeight = Integer.MIN_VALUE;
        attackX = Integer.MAX_VALUE;
        attackY = Integer.MAX_VALUE;
        attackWidth = Integer.MIN_VALUE;
        attackHeight = Integer.MIN_VALUE;
        scale = 1;
        // The drop table: three pairs of chance and item type.
        drops = new short[6];
    }
}
