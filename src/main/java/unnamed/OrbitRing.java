/*
 * Animates twelve square particles that start on a ring around a centre and drift inward to it.
 * reset sets the centre and colour and places every slot; render, called each frame after it,
 * draws each slot, moves it one step toward the centre, and re-places it on the ring once it
 * arrives, so the particle count stays at twelve.
 */
package unnamed;

public final class OrbitRing {
    /**
     * Each slot holds x, y, a size flag (0 for 2x2, 1 for 4x4) and a speed.
     */
    private int[][] slots = new int[12][4];
    private int centerX, centerY, color;

    /**
     * x, y offsets in 1024ths; initSlot multiplies by the radius and shifts right by 10.
     */
    private static final short[][] ringOffsets = {
        {0, 1024}, {512, 886}, {886, 512}, {1024, 0},
        {886, -512}, {512, -886}, {0, -1024}, {-512, -886},
        {-886, -512}, {-1024, 0}, {-886, 512}, {-512, 886}
    };

    public final void reset(int x, int y, int color) {
        this.centerX = x;
        this.centerY = y;
        for (int i = 0; i < slots.length; i++) {
            initSlot(slots[i], i);
        }
        // The colour is only read by render, as the draw colour.
        this.color = color;
    }

    private void initSlot(int[] slot, int i) {
        // Example: radius 50 with entry {512, 886} puts the slot at centre + (25, 43), since 50 *
        // 886 = 44300 and 44300 >> 10 = 43.
        int radius = BinaryUtil.randomInt(40, 65);
        slot[0] = centerX + (radius * ringOffsets[i][0] >> 10);
        slot[1] = centerY + (radius * ringOffsets[i][1] >> 10);
        // Draws from 1..100 below 50 give the small size, the rest the large one.
        slot[2] = BinaryUtil.randomInt(1, 100) < 50 ? 0 : 1;
        slot[3] = BinaryUtil.randomInt(5, 12);
    }

    public final void render() {
        BinaryUtil.resetClip();
        BinaryUtil.setColor(color);
        for (int i = 0; i < slots.length; i++) {
            switch (slots[i][2]) {
                case 0: BinaryUtil.fillRect(slots[i][0], slots[i][1], 2, 2); break;
                case 1: BinaryUtil.fillRect(slots[i][0], slots[i][1], 4, 4); break;
            }
            // A slot that reached the centre restarts at its own direction index with a new
            // radius, size and speed.
            if (stepToward(slots[i])) initSlot(slots[i], i);
        }
    }

    /**
     * Codes where the target lies from (x, y), with y growing downward: 20 above and not left, 21
     * left and not below, 22 below and not right, 23 right and not above; -1 only when the points
     * coincide.
     */
    private static byte quadrant(int x, int y, int tx, int ty) {
        if (tx >= x && ty < y) return 20;
        if (tx < x && ty <= y) return 21;
        if (tx <= x && ty > y) return 22;
        if (tx > x && ty >= y) return 23;
        return -1;
    }

    /**
     * Splits the speed by each axis's share of the distance, in 1024ths; any non-zero step under
     * one pixel moves by 1 so a slow slot still arrives. Example with speed 10, target 30 left and
     * 40 below, and a distance of 50: rx 614 and ry 819 give steps 6140 >> 10 = 5 and 8190 >> 10 =
     * 7. On overshoot only one axis is snapped per call, x first.
     */
    private boolean stepToward(int[] slot) {
        int ry = stepSize(slot[0], slot[1], centerX, centerY, 1);
        int rx = stepSize(slot[0], slot[1], centerX, centerY, 2);
        byte q = quadrant(slot[0], slot[1], centerX, centerY);
        int movX, movY;

        int stepX = slot[3] * rx;
        int stepY = slot[3] * ry;
        if (stepX != 0 && stepX < 1024) movX = 1;
        else movX = stepX >> 10;
        if (stepY != 0 && stepY < 1024) movY = 1;
        else movY = stepY >> 10;

        switch (q) {
            case 20:
                slot[0] += movX;
                slot[1] -= movY;
                if (slot[0] > centerX) slot[0] = centerX;
                else if (slot[1] < centerY) slot[1] = centerY;
                break;
            case 21:
                slot[0] -= movX;
                slot[1] -= movY;
                if (slot[0] < centerX) slot[0] = centerX;
                else if (slot[1] < centerY) slot[1] = centerY;
                break;
            case 22:
                slot[0] -= movX;
                slot[1] += movY;
                if (slot[0] < centerX) slot[0] = centerX;
                else if (slot[1] > centerY) slot[1] = centerY;
                break;
            case 23:
                slot[0] += movX;
                slot[1] += movY;
                if (slot[0] > centerX) slot[0] = centerX;
                else if (slot[1] > centerY) slot[1] = centerY;
                break;
        }
        return slot[0] == centerX && slot[1] == centerY;
    }

    /**
     * Type 1 gives the y share and type 2 the x share of the distance, in 1024ths; axis-aligned
     * cases return exactly 0 or 1024, and a zero distance returns -1.
     */
    private static int stepSize(int r, int rad, int tx, int ty, int type) {
        int dist = BinaryUtil.distance(r, rad, tx, ty);
        int dx = Math.abs(tx - r);
        int dy = Math.abs(ty - rad);
        if (dist == 0) return -1;
        switch (type) {
            case 1:
                if (dx == 0) return 1024;
                else if (dy == 0) return 0;
                else return (dy << 10) / dist;
            case 2:
                if (dx == 0) return 0;
                else if (dy == 0) return 1024;
                else return (dx << 10) / dist;
            default:
                return -1;
        }
    }
}
