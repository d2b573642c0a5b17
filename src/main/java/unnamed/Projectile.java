package unnamed;

/**
 * A monster's shot, created by MonsterBrain and moved, drawn and hit-tested by Config.drawEffects.
 */
public final class Projectile
{
    // hits left
    public int kind;
    // 0 = straight line, 1 = arc, 2 = still, 3 = follows labels
    public int type;
    public int life;
    public int x;
    public int y;
    public Animation anim;
    // directions (as strings) still to follow for type 3
    public ObjectList labels;
    public int dir;
    public int startX;
    public int endX;
    public int startY;
    public int dist;
    public int accel;
    // damage and action passed on a hit
    public int frameIndex;
    public int frame;
}
