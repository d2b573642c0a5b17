package unnamed;

/**
 * A monster's shot, created by MonsterBrain and moved, drawn and hit-tested by Config.drawEffects.
 */
public final class Projectile
{
    public int hitsLeft;
    // 0 = straight line, 1 = arc, 2 = still, 3 = follows turns
    public int type;
    public int life;
    public int x;
    public int y;
    public Animation anim;
    // directions (as strings) still to follow for type 3
    public ObjectList turns;
    public int dir;
    public int startX;
    public int endX;
    public int startY;
    public int dist;
    public int accel;
    // passed to Config.hurtPlayer on a hit
    public int damage;
    public int hitAction;
}
