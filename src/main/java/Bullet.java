/**
 * A shot of the ship (side 0) or of an enemy (side 1). It flies along its angle, 270 up and 90
 * down, and expires outside the given area; dropType is the impact it leaves.
 */
public final class Bullet extends Sprite {
	public boolean expired;
	public int side;
	public int damage;
	public int dropType;
	private int speed;
	private int angle;

	public Bullet(int x, int y, int img, int alt, int dropType, int speed, int angle, int damage, int side) {
		super(x, y, img, alt);
		this.dropType = dropType;
		this.speed = speed;
		this.angle = angle;
		this.damage = damage;
		this.side = side;
	}

	public void update(int[] area) {
		// Speed is multiplied in before the divide by 10000, so the integer division truncates the
		// whole step rather than the trig value alone.
		x += GameUtils.cos(angle) * speed / 10000;
		y += GameUtils.sin(angle) * speed / 10000;
		// It expires only once its screen bounds miss the area entirely, so a bullet that is
		// partly inside stays.
		if (!GameUtils.rectsIntersect(getScreenBounds(), area)) {
			expired = true;
		}
	}
}
