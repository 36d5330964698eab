/*
 * Static helpers shared by the game for random numbers, resource and record-store I/O, integer
 * trigonometry, anchor offsets, array resizing and bit unpacking. Rectangles are int arrays of the
 * form {left, top, right, bottom}, the same layout Sprite.getScreenBounds produces.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameUtils {
	
	private static final Random random = new Random();
	/**
	 * Cosine of each whole degree from 0 to 90, scaled by 10000; cos and sin fold every other
	 * quadrant onto it.
	 */
	public static final short[] sineTable = { 10000, 9998, 9994, 9986, 9976, 9962, 9945, 9925, 9903, 9877, 9848, 9816,
			9781, 9744, 9703, 9659, 9613, 9563, 9511, 9455, 9397, 9336, 9272, 9205, 9135, 9063, 8988, 8910, 8829,
			8746, 8660, 8572, 8480, 8387, 8290, 8192, 8090, 7986, 7880, 7771, 7660, 7547, 7431, 7314, 7193, 7071, 6947,
			6820, 6691, 6561, 6428, 6293, 6157, 6018, 5878, 5736, 5592, 5446, 5299, 5150, 5000, 4848, 4695, 4540, 4384,
			4226, 4067, 3907, 3746, 3584, 3420, 3256, 3090, 2924, 2756, 2588, 2419, 2250, 2079, 1908, 1736, 1564, 1392,
			1219, 1045, 872, 698, 523, 349, 175, 0 };
	

	/**
	 * Returns 0..upto inclusive. The mask clears the sign bit, so the remainder is never negative;
	 * for example, upto 5 gives 0 to 5.
	 */
	public static int randomUpTo(final int upto) {
		if (upto <= 0) return 0;
		return (random.nextInt() & 0x7fffffff) % (upto + 1);
	}

	public static DataInputStream openResource(String s) {
		return new DataInputStream(GameMidlet.instance.getClass().getResourceAsStream("/" + s));
	}

	public static byte[] readBytes(DataInputStream is, int count) throws Exception {
		byte[] bytes = new byte[count];
		is.readFully(bytes);
		return bytes;
	}

	public static short[] readUnsignedBytes(DataInputStream is, int count) throws Exception {
		short[] values = new short[count];
		for (int i = 0; i < values.length; i++)
			values[i] = (short) is.readUnsignedByte();
		return values;
	}

	public static short[] readShorts(DataInputStream is, int count) throws Exception {
		if (count == 0) return null;
		short[] values = new short[count];
		for (int i = 0; i < count; i++)
			values[i] = is.readShort();
		return values;
	}

	/**
	 * HCENTER is checked before RIGHT. For example, width 10 with HCENTER gives -5, and with RIGHT
	 * gives -10.
	 */
	public static int anchorOffsetX(int w, int anchor) {
		boolean hcenter = (anchor & Graphics.HCENTER) == Graphics.HCENTER;
		boolean right = (anchor & Graphics.RIGHT) == Graphics.RIGHT;
		if (hcenter) return -(w >>> 1);
		if (right) return -w;
		return 0;
	}

	public static int anchorOffsetY(int h, int anchor) {
		boolean vcenter = (anchor & Graphics.VCENTER) == Graphics.VCENTER;
		boolean bottom = (anchor & Graphics.BOTTOM) == Graphics.BOTTOM;
		if (vcenter) return -(h >>> 1);
		if (bottom) return -h;
		return 0;
	}

	/**
	 * Uses strict comparisons, so rectangles that only share an edge do not intersect.
	 * rectContainsPoint, by contrast, includes the edges.
	 */
	public static boolean rectsIntersect(int[] a1, int[] a2) {
		return (min(a1[2], a2[2]) > max(a1[0], a2[0]))
                && (min(a1[3], a2[3]) > max(a1[1], a2[1]));
	}

	public static boolean rectContainsPoint(int[] r, int x, int y) {
		return (x >= r[0]) && (x <= r[2]) && (y >= r[1]) && (y <= r[3]);
	}

	public static int[] rectIntersection(int[] a1, int[] a2) {
		return rectsIntersect(a1, a2) ? new int[] { max(a1[0], a2[0]), max(a1[1], a2[1]), min(a1[2], a2[2]),
				min(a1[3], a2[3]) } : null;
	}

	public static void setClip(Graphics g, int[] r) {
		if (r != null) g.setClip(r[0], r[1], r[2] - r[0], r[3] - r[1]);
	}

	public static int min(int a0, int a1) {
		return (a0 < a1) ? a0 : a1;
	}

	public static int max(int a0, int a1) {
		return (a0 > a1) ? a0 : a1;
	}

	public static int abs(int value) {
		return (value > 0) ? value : -value;
	}

	/**
	 * Maps a signed byte value back to 0..255; for example, -1 becomes 255.
	 */
	public static short toUnsignedByte(int i) {
		return (short) (i + ((i >= 0) ? 0 : 256));
	}

	public static int toUnsignedShort(int i) {
		return i + ((i >= 0) ? 0 : 65536);
	}

	/**
	 * Results are scaled by 10000. For example, cos(120) reads sineTable[60] and returns -5000.
	 */
	public static int cos(int angle) {
		if (angle >= 90 && angle <= 180)
			return -(sineTable[90 - (angle - 90)]);
		else if (angle >= 180 && angle <= 270)
			return -(sineTable[angle - 180]);
		else if (angle >= 270 && angle <= 360)
			return (sineTable[90 - (angle - 270)]);
		else 
			return (sineTable[angle]);
	}

	/**
	 * Uses the mirror index 90 - angle in the first quadrant; for example, sin(30) reads
	 * sineTable[60] and returns 5000.
	 */
	public static int sin(int angle) {
		if (angle >= 90 && angle <= 180)
			return (sineTable[90 - (90 - (angle - 90))]);
		else if (angle >= 180 && angle <= 270)
			return -(sineTable[90 - (angle - 180)]);
		else if (angle >= 270 && angle <= 360)
			return -(sineTable[90 - (90 - (angle - 270))]);
		else 
			return sineTable[90 - angle];
	}

	/**
	 * Result is tan scaled by 50000, or -1 wherever the cosine is zero.
	 */
	private static int tangent(int angle) {
		return (cos(angle) == 0) ? -1 : (50000 * sin(angle)) / cos(angle);
	}

	/**
	 * Linear search over 0..359 for an exact tangent match. Otherwise it keeps the closest value
	 * with the same sign, starting from 90.
	 */
	private static int arcTangent(int value) {
		int closest = 90;
		for (int i = 0; i < 360; i++) {
			if (tangent(i) == value) return i;
			if ((tangent(i) * value > 0) && (abs(tangent(i) - value) < abs(tangent(closest) - value)))
				closest = i;
		}
		return closest;
	}

	/**
	 * Wraps only once: -30 gives 330 and 370 gives 10, while 360 is returned unchanged.
	 */
	public static final short normalizeAngle(int a) {
		if (a < 0) return (short) (a + 360);
		if (a > 360) return (short) (a - 360);
		return (short) a;
	}

	/**
	 * Keeps the leading elements, truncating or zero-padding to the new size; a negative size
	 * returns the same array.
	 */
	public static int[] resizeArray(int[] old, int new_size) {
		if (new_size < 0) return old;
		int[] new_array = new int[new_size];
		System.arraycopy(old, 0, new_array, 0, (old.length > new_size) ? new_size : old.length);
		return new_array;
	}

	private static byte[] resizeBytes(byte[] old, int new_size) {
		if (new_size < 0) return old;
		byte[] new_array = new byte[new_size];
		System.arraycopy(old, 0, new_array, 0, (old.length > new_size) ? new_size : old.length);
		return new_array;
	}

	/**
	 * The slope is scaled by 50000 to match tangent; equal x values return 0 instead of dividing
	 * by zero.
	 */
	public static int angleBetween(int x1, int y1, int x2, int y2) {
		return (x2 == x1) ? 0 : arcTangent((50000 * (y2 - y1)) / (x2 - x1));
	}

	/**
	 * Replaces count elements of elementSize bytes at position with insert. For example, old
	 * length 10, position 2, count 1, size 3 and insert length 2 give length 9: the prefix is kept
	 * by resizeBytes, insert fills 2..3, and old 5..9 moves to 4..8.
	 */
	public static byte[] spliceBytes(byte[] oldArray, byte[] insert, int position, int count, int elementSize) {
		byte[] spliced = resizeBytes(oldArray, oldArray.length - elementSize * count + insert.length);
		System.arraycopy(insert, 0, spliced, position, insert.length);
		System.arraycopy(oldArray, position + count * elementSize, spliced, position + insert.length,
				oldArray.length - (position + count * elementSize));
		return spliced;
	}

    public static void openSiteAndExit() {
        try {
            GameMidlet.instance.platformRequest(GameMidlet.siteUrl);
            Thread.sleep(500L);
            GameMidlet.instance.destroyApp(true);
        } catch (Exception ignored) {
        }
    }

    public static boolean recordStoreExists(String storeName) {
        try {
            RecordStore.openRecordStore(storeName, false).closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Keeps a single record with id 1. setRecord fails while that record does not yet exist, and
     * addRecord then creates it. The finally closes the store in either case.
     */
    public static boolean saveRecord(ByteArrayOutputStream stream, String storeName) {
        boolean success = false;
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            try {
                store.setRecord(1, stream.toByteArray(), 0, stream.size());
            } catch (Exception e) {
                store.addRecord(stream.toByteArray(), 0, stream.size());
            } finally {
                store.closeRecordStore();
            }
            success = true;
        } catch (Exception e) {
        }
        return success;
    }


    /**
     * Lists set bit positions in ascending order; for example, 0b1010 gives {1, 3}.
     */
    public static int[] bitsToIndices(int value) {
        int[] indices = new int[32];
        int count = 0;
        for (int i = 0; i < indices.length; i++) {
            if (((value >> i) & 1) == 1) {
                indices[count++] = i;
            }
        }
        return resizeArray(indices, count);
    }

    /**
     * Splits value into size-bit fields from the low end and stops at the first zero field after
     * the first. For example, 0x0302 with size 8 gives {2, 3}, and 0 gives {0}.
     */
    public static int[] unpackFields(int value, int size) {
        int max = 32 / size;
        int[] values = new int[max];
        int count = 0;
        for (int i = 0; i < max; i++) {
            int cur = (value >> (size * i)) & ((1 << size) -1);
            if (cur != 0 || i == 0) {
                values[count++] = cur;
            } else break;
        }
        return resizeArray(values, count);
    }
}
