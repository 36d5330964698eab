/**
 * A falling power-up, a drifting cloud or an explosion. Speed -1 drifts with the background;
 * startTime, kept in flags, is when an animation starts.
 */
public final class Drop extends Sprite {
	public boolean expired;
	private int speed;
	private int angle;

	public Drop(int x, int y, int img, int alt, int speed, int angle, int startTime) {
		super(x, y, img, alt, startTime);
		this.speed = speed;
		this.angle = angle;
	}

	// Expires past the bottom of the area, or for an animation once it has played.
	public void update(int[] area) {
		// -1 is a marker rather than a speed: such a drop moves by the scroll step and ignores its
		// angle.
		if (speed == -1) {
			y += TileScroller.scrollStep;
		} else {
			x += GameUtils.cos(angle) * speed / 10000;
			y += GameUtils.sin(angle) * speed / 10000;
		}
		// Only type 2 drops can expire by animation; the others leave only past area[3].
		expired = y + bounds[1] > area[3] || type == 2 && SpriteSheet.hasPlayed(imageId, flags);
	}
}
