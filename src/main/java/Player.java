import javax.microedition.lcdui.Graphics;

/**
 * A ship: the one the player steers (controlled) or an enemy. points is an enemy's score per hit
 * and the full health of both; shots is the health left, and type 3 marks it dead or gone.
 */
public final class Player extends Sprite {
	public boolean controlled;
	public int points;
	public int shots;
	private int speed;
	private int behaviour;
	// bulletTable rows, packed four bits each in enemyTable column 2
	private int[] weapons;
	private int startX;
	private int startY;
	private int startType;
	// y in quarter pixels, so that slow enemies still move every frame
	private int fineY;
	private long readyTime;
	private int targetX;
	private int targetY;

	public Player(int x, int y, int img, int alt, int speed, int behaviour, int weapons, int points, boolean controlled) {
		super(x, y, img, alt);
		this.startX = x;
		this.startY = y;
		// type is what Sprite's constructor set, so reset() can bring a dead ship (type 3) back.
		this.startType = type;
		this.speed = speed;
		this.behaviour = behaviour;
		this.weapons = GameUtils.unpackFields(weapons, 4);
		this.points = points;
		this.shots = points;
		this.controlled = controlled;
		// Speed 7 from y 50 gives (200 + 7) >> 2 = 51 after one frame, and 7/4 px a frame on
		// average.
		this.fineY = y << 2;
		// This starts the reload at creation, so a new ship or enemy cannot fire at once.
		setTarget(-1, -1);
	}

	public void reset() {
		x = startX;
		y = startY;
		type = startType;
		shots = points;
	}

	public boolean canFire() {
		return System.currentTimeMillis() >= readyTime;
	}

	/**
	 * Aims the next shots at x, y (-1 for none) and starts the reload of the first weapon, which
	 * bulletTable column 5 gives in ms.
	 */
	public void setTarget(int x, int y) {
		targetX = x;
		targetY = y;
		// Only the first weapon's reload counts, and every weapon fires together when it ends.
		readyTime = System.currentTimeMillis() + GameCore.bulletTable[weapons[0] * 7 + 5];
	}

	public void moveUp() {
		moveBy(0, -speed);
	}

	public void moveLeft() {
		moveBy(-speed, 0);
	}

	public void moveRight() {
		moveBy(speed, 0);
	}

	public void moveDown() {
		moveBy(0, speed);
	}

	// With no key held the ship stays where it is.
	public void idle() {
	}

	// The ship stays whole inside the screen.
	private void moveBy(int dx, int dy) {
		// This keeps x between -bounds[0] and screenWidth - bounds[2], and the same applies to y
		// with bounds[1] and bounds[3].
		x = GameUtils.max(-bounds[0], GameUtils.min(GameCanvas.screenWidth - bounds[2], x + dx));
		y = GameUtils.max(-bounds[1], GameUtils.min(GameCanvas.screenHeight - bounds[3], y + dy));
	}

	/**
	 * One frame of an enemy, with the ship at x, y: it falls by its speed, behaviour 1 follows the
	 * ship, 2 and 3 weave right and left between the edges; it fires each weapon once its reload
	 * is over, and is gone past the bottom. The ship itself is moved by the keys only.
	 */
	public void alignTo(int x, int y) {
		if (controlled) {
			return;
		}
		fineY += speed;
		this.y = fineY >> 2;
		if (behaviour == 1) {
			// The enemy moves at most 1 px a frame toward the ship's x.
			this.x += this.x < x ? 1 : (this.x > x ? -1 : 0);
		} else if (behaviour > 1) {
			// Direction flips only when an edge is crossed; behaviour 2 moves right and 3 moves
			// left.
			if (this.x + bounds[0] < 0) {
				behaviour = 2;
			} else if (this.x + bounds[2] > GameCanvas.screenWidth) {
				behaviour = 3;
			}
			this.x += behaviour == 2 ? 1 : -1;
		}
		// Nothing fires while the enemy is still above the top.
		if (this.y > 0 && canFire()) {
			setTarget(x, y);
			for (int i = 0; i < weapons.length; i++) {
				// bulletTable column 4: 1 aims at the target, 0 shoots straight down
				int angle = GameCore.bulletTable[weapons[i] * 7 + 4] == 1 && targetX != this.x
						? GameUtils.angleBetween(this.x, this.y, targetX, targetY) : 90;
				// Shots start at the enemy's bottom edge, on side 1.
				GameCore.spawnBullet(weapons[i], this.x, this.y + bounds[3], angle, 1);
			}
		}
		if (this.y + bounds[1] > GameCanvas.screenHeight) {
			type = 3;
		}
	}

	public boolean collidesWith(int[] rect) {
		// Type 1 is tested against the image through SpriteSheet, any other type by bounding
		// rectangle.
		if (type == 1) {
			return SpriteSheet.intersects(imageId, x, y, rect);
		}
		return GameUtils.rectsIntersect(getScreenBounds(), rect);
	}

	// Health never goes above full, and at zero the ship is dead.
	public void adjustHealth(int delta) {
		// Only the top is capped, so shots can go below zero.
		shots = GameUtils.min(points, shots + delta);
		if (shots <= 0) {
			type = 3;
		}
	}

	// A dead ship is not drawn.
	public void draw(Graphics g, int[] clip, boolean alt) {
		if (type != 3) {
			super.draw(g, clip, alt);
		}
	}
}
