package unnamed;

/**
 * An object on the map (a platform, a chest, a spawned thing): position, size, fall state and kind.
 */
public final class MapObject {
    public int x = 150;
    public int y = 230;
    public int col;
    public int row;
    public int halfWidth;
    public int height;
    public int fallStep = 5;
    public int fallState = 7;
    public int kind;
    public Animation animation;
    public int id, code, saveId;
}
