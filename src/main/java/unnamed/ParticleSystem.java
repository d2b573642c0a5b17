package unnamed;

/**
 * Small sparks around the hero in colour forms 2 and 3 (Config: colorIndex 2 gives kind 0, 3 gives
 * kind 1). Config emits at the marked parts of the hero's frame, in screen coordinates, and renders
 * every frame. Kind 0 drifts up in warm colours, kind 1 sinks in cool colours.
 */
public final class ParticleSystem {
	private static final int MAX = 24;
	private static final int LIFE = 8;
	private static final int[][] COLORS = { { 0xfff0a0, 0xffc040, 0xff7020 }, { 0xffffff, 0xa0e0ff, 0x4090ff } };

	private byte kind;
	private int[] x = new int[MAX];
	private int[] y = new int[MAX];
	private int[] speedX = new int[MAX];
	private int[] speedY = new int[MAX];
	private int[] life = new int[MAX];

	public ParticleSystem(byte kind) {
		this.kind = kind;
	}

	/**
	 * Starts one particle at (px, py) in the first free slot; nothing happens when all are in use.
	 */
	public final void emit(int px, int py) {
		for (int i = 0; i < MAX; i++) {
			if (life[i] > 0) {
				continue;
			}
			x[i] = px + BinaryUtil.randomInt(-2, 2);
			y[i] = py + BinaryUtil.randomInt(-2, 2);
			speedX[i] = BinaryUtil.randomInt(-1, 1);
			speedY[i] = kind == 0 ? -BinaryUtil.randomInt(1, 2) : BinaryUtil.randomInt(1, 2);
			life[i] = LIFE;
			return;
		}
	}

	/**
	 * Draws the live particles shifted by (offsetX, offsetY), then moves and ages them by one step.
	 */
	public final void render(int offsetX, int offsetY) {
		for (int i = 0; i < MAX; i++) {
			if (life[i] <= 0) {
				continue;
			}
			// The colour fades from the first to the last entry as the particle ages.
			BinaryUtil.setColor(COLORS[kind == 0 ? 0 : 1][(LIFE - life[i]) * 3 / LIFE]);
			int size = life[i] > LIFE / 2 ? 2 : 1;
			BinaryUtil.fillRect(x[i] + offsetX, y[i] + offsetY, size, size);
			x[i] += speedX[i];
			y[i] += speedY[i];
			life[i]--;
		}
	}
}
