/*
 * Drawable object at a position: the high bit of the image value picks how it is drawn, and bounds
 * holds its extent relative to x and y. getScreenBounds turns those offsets into a rectangle for
 * the GameUtils helpers.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {
	public int x;
	public int y;
	public int type;
	public int imageId;
	public int altImageId;
	public int flags;
	public int[] bounds;

	public Sprite() {}

	public Sprite(int x, int y, int img, int alt, int flags) {
		this(x, y, img, alt);
		this.flags = flags;
	}

	public Sprite(int x, int y, int img, int alt) {
		this.x = x;
		this.y = y;
		// Bit 15 of img is the type and the lower 15 bits are the image id; any other set higher
		// bits raise type above 1 and select the animated path.
		this.type = img >> 15;
		this.imageId = img & 0x7FFF;
		this.altImageId = alt;
		if (this.type == 0) {
			short w = SpriteSheet.getWidth(this.imageId);
			short h = SpriteSheet.getHeight(this.imageId);
			// Centred on x and y; for example, width 20 and height 10 give {-10, -5, 10, 5}.
			this.bounds = new int[] { -(w / 2), -(h / 2), w / 2, h / 2 };
		} else if (this.type == 1) {
			this.bounds = SpriteSheet.getBounds(this.imageId);
		} else {
			this.bounds = SpriteSheet.getBounds(SpriteSheet.getFirstFrame(this.imageId));
		}
		// Flags are zeroed here, which is why the five-argument constructor assigns its flags only
		// after this constructor returns.
		this.flags = 0;
	}

	public void draw(Graphics g, int[] clip, boolean alt) {
		if (alt) {
			if (this.altImageId != -1) {
				// The alternate image is always drawn as a group, after masking off its type bit.
				SpriteSheet.drawGroup(g, altImageId & 0x7FFF, x, y, false, clip);
			}
		} else {
			if (this.imageId != -1) {
				if (this.type == 0) {
					SpriteSheet.drawFrame(g, imageId, x, y, Graphics.HCENTER | Graphics.VCENTER, clip);
				} else if (this.type == 1) {
					SpriteSheet.drawGroup(g, imageId, x, y, false, clip);
				} else {
					SpriteSheet.drawAnimated(g, imageId, x, y, flags, false, clip);
				}
			}
		}
	}

	/**
	 * Derived from bounds, so it is only valid after one of the positioning constructors has set
	 * bounds.
	 */
	public final int getWidth() {
		return bounds[2] - bounds[0];
	}

	public final int getHeight() {
		return bounds[3] - bounds[1];
	}

	public final int[] getScreenBounds() {
		return new int[] { x + bounds[0], y + bounds[1], x + bounds[2], y + bounds[3] };
	}

}
