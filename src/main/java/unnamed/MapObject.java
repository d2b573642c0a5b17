package unnamed;

/**
 * Public view state with its default size, spacing and scene; no logic of its own.
 */
public final class MapObject {
    public int viewWidth = 150;
    public int viewHeight = 230;
    public int posX;
    public int posY;
    public int targetX;
    public int targetY;
    public int gap = 5;
    public int padding = 7;
    public int frame;
    public Animation scene;
    public int offsetX, offsetY, zoom;
}
