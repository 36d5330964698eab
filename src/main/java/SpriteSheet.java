/*
 * Loads a packed sprite description into static tables and draws from them: frames are rectangles
 * cut from cached images, groups are lists of placed parts, and animations are lists of entries
 * picked by the shared animClock. load must run first, since the lookups index the tables it
 * fills. Part and animation entries pack a 13-bit index under a kind, so groups can hold frames,
 * groups or animations, and drawGroup, getBounds, intersects and the animation methods recurse
 * through that nesting.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
   private static short[] frameIndices;
   private static byte[] offsetXs;
   private static byte[] offsetYs;
   /**
    * Widths and heights hold frameCount plus extraCount entries, so getWidth and getHeight accept
    * indices beyond those that have offsets and image indices.
    */
   private static byte[] frameWidths;
   private static byte[] frameHeights;
   /**
    * Group g owns parts partStarts[g] up to partStarts[g + 1], so this table holds one more entry
    * than there are groups.
    */
   public static short[] partStarts;
   public static short[] partFlags;
   public static short[] partOffsetXs;
   public static short[] partOffsetYs;
   /**
    * Same layout as partStarts: animation a owns animFrames from animStarts[a] up to animStarts[a
    * + 1].
    */
   public static short[] animStarts;
   public static short[] animFrames;
   /**
    * Ticks read by drawAnimFrame and hasPlayed; nothing in this class advances it.
    */
   public static int animClock = 0;

   public static void load(String path) throws Exception {
      DataInputStream stream = GameUtils.openResource(path);
      short frameCount = stream.readShort();
      short extraCount = stream.readShort();
      frameIndices = GameUtils.readShorts(stream, frameCount);
      offsetXs = GameUtils.readBytes(stream, frameCount);
      offsetYs = GameUtils.readBytes(stream, frameCount);
      frameWidths = GameUtils.readBytes(stream, frameCount + extraCount);
      frameHeights = GameUtils.readBytes(stream, frameCount + extraCount);
      int count = stream.readShort();
      partStarts = GameUtils.readShorts(stream, count);
      // Flags and both offset tables share this one count, so they stay index-aligned.
      count = stream.readShort();
      partFlags = GameUtils.readShorts(stream, count);
      partOffsetXs = GameUtils.readShorts(stream, count);
      partOffsetYs = GameUtils.readShorts(stream, count);
      count = stream.readShort();
      animStarts = GameUtils.readShorts(stream, count);
      count = stream.readShort();
      animFrames = GameUtils.readShorts(stream, count);
      stream.close();
   }

   private static short getOffsetX(int frame) {
      return GameUtils.toUnsignedByte(offsetXs[frame]);
   }

   private static short getOffsetY(int frame) {
      return GameUtils.toUnsignedByte(offsetYs[frame]);
   }

   public static short getWidth(int frame) {
      return GameUtils.toUnsignedByte(frameWidths[frame]);
   }

   public static short getHeight(int frame) {
      return GameUtils.toUnsignedByte(frameHeights[frame]);
   }

   private static int getFrameIndex(int frame) {
      return frameIndices[frame] & 8191;
   }

   public static void drawFrame(Graphics g, int frame, int x, int y, int anchor, int[] clip) {
      if (frame != -1) {
         short offsetX = getOffsetX(frame);
         short offsetY = getOffsetY(frame);
         short width = getWidth(frame);
         short height = getHeight(frame);
         x += GameUtils.anchorOffsetX(width, anchor);
         y += GameUtils.anchorOffsetY(height, anchor);
         if (clip == null) {
            g.setClip(x, y, width, height);
         } else {
            GameUtils.setClip(g, clip);
            g.clipRect(x, y, width, height);
         }

         int imageIndex = getFrameIndex(frame);
         // The OR of two non-negative sizes is zero only when both are zero, and then no image is
         // fetched or drawn.
         int clipSize = g.getClipWidth() | g.getClipHeight();
         if (clipSize > 0) {
            Image image = ImageCache.getImage(imageIndex);
            // The whole image is shifted back by the frame's offset so the clip shows only the
            // frame; e.g. offset (32, 16) at x 100 puts the image at 68, and its column 32 lands
            // on 100.
            g.drawImage(image, x - offsetX, y - offsetY, 0);
         }
      }
   }

   // Part flags: low 13 bits are an index, the top bits tell frame (0), group (1) or animation (2)
   public static void drawGroup(Graphics g, int group, int x, int y, boolean mirrored, int[] clip) {
      // -1 draws nothing; clip must be non-null, as [left, top, right, bottom], and is restored
      // before every part because drawFrame narrows it.
      if (group != -1) {
         short end = partStarts[group + 1];

         for (int part = partStarts[group]; part < end; part++) {
            g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
            int partX = x + partOffsetXs[part];
            int partY = y + partOffsetYs[part];
            int index = partFlags[part] & 8191;
            int kind = partFlags[part] >> 13;
            if (kind == 0) {
               short width = getWidth(index);
               // Mirroring reflects the part's position about x but does not flip the frame image;
               // e.g. x 100, offset 10, width 20 spans 110 to 130 normally and 70 to 90 mirrored.
               if (mirrored) {
                  partX = x - partOffsetXs[part] - width;
               }

               drawFrame(g, index, partX, partY, Graphics.TOP | Graphics.LEFT, clip);
            } else if (kind == 1) {
               drawGroup(g, index, partX, partY, mirrored, clip);
            } else if (kind == 2) {
               drawAnimated(g, index, partX, partY, 0, mirrored, clip);
            }
         }
      }
   }

   /**
    * Returns [left, top, right, bottom] relative to the group's origin, or null for -1; a group
    * without parts gives all zeros.
    */
   public static int[] getBounds(int group) {
      if (group == -1) {
         return null;
      } else {
         int[] bounds = new int[4];
         short end = partStarts[group + 1];

         for (int part = partStarts[group]; part < end; part++) {
            int index = partFlags[part] & 8191;
            int kind = partFlags[part] >> 13;
            int partX = partOffsetXs[part];
            int partY = partOffsetYs[part];
            int width = 0;
            int height = 0;
            if (kind == 0) {
               width = getWidth(index);
               height = getHeight(index);
            } else if (kind == 1) {
               // Nested groups are measured recursively and shifted by the part offset; animation
               // parts stay zero-sized at their offset but still stretch the box.
               int[] inner = getBounds(index);
               partX += inner[0];
               partY += inner[1];
               width = inner[2] - inner[0];
               height = inner[3] - inner[1];
            }

            if (part == partStarts[group]) {
               bounds[0] = partX;
               bounds[1] = partY;
               bounds[2] = partX + width;
               bounds[3] = partY + height;
            } else {
               if (bounds[0] > partX) {
                  bounds[0] = partX;
               }

               if (bounds[1] > partY) {
                  bounds[1] = partY;
               }

               if (bounds[2] < partX + width) {
                  bounds[2] = partX + width;
               }

               if (bounds[3] < partY + height) {
                  bounds[3] = partY + height;
               }
            }
         }

         return bounds;
      }
   }

   /**
    * Tests each part's rectangle, placed at (x, y) and sized as in getBounds, against rect in the
    * same [left, top, right, bottom] form, stopping at the first overlap.
    */
   public static boolean intersects(int group, int x, int y, int[] rect) {
      if (group == -1) {
         return false;
      } else {
         short end = partStarts[group + 1];

         for (int part = partStarts[group]; part < end; part++) {
            int index = partFlags[part] & 8191;
            int kind = partFlags[part] >> 13;
            int partX = x + partOffsetXs[part];
            int partY = y + partOffsetYs[part];
            int width = 0;
            int height = 0;
            if (kind == 0) {
               width = getWidth(index);
               height = getHeight(index);
            } else if (kind == 1) {
               int[] inner = getBounds(index);
               partX += inner[0];
               partY += inner[1];
               width = inner[2] - inner[0];
               height = inner[3] - inner[1];
            }

            int[] partRect = new int[]{partX, partY, partX + width, partY + height};
            if (GameUtils.rectsIntersect(partRect, rect)) {
               return true;
            }
         }

         return false;
      }
   }

   public static void drawAnimated(Graphics g, int anim, int x, int y, int startTime, boolean mirrored, int[] clip) {
      drawAnimFrame(g, anim, x, y, startTime, 3, mirrored, clip);
   }

   private static void drawAnimFrame(Graphics g, int anim, int x, int y, int startTime, int ticksPerFrame, boolean mirrored, int[] clip) {
      int start = getAnimStart(anim);
      int length = getAnimLength(anim);
      // Elapsed ticks divided by ticks per entry, wrapped by the length; e.g. clock 17, start 5, 3
      // ticks, length 3: 12 / 3 = 4, 4 % 3 = 1, the second entry. A zero length throws
      // ArithmeticException.
      int frameSlot = start + (animClock - startTime) / ticksPerFrame % length;
      int index = animFrames[frameSlot] & 8191;
      int kind = animFrames[frameSlot] >> 13;
      // Only groups and nested animations are drawn; a kind-0 entry draws nothing. Nested
      // animations share startTime, so they run on the same clock.
      if (kind == 1) {
         drawGroup(g, index, x, y, mirrored, clip);
      } else if (kind == 2) {
         drawAnimated(g, index, x, y, startTime, mirrored, clip);
      }
   }

   private static int getAnimLength(int anim) {
      int start = getAnimStart(anim);
      return getAnimStart(anim + 1) - start;
   }

   private static int getAnimStart(int anim) {
      return animStarts[anim];
   }

   public static int getFirstFrame(int anim) {
      return animFrames[getAnimStart(anim)] & 8191;
   }

   public static boolean hasPlayed(int anim, int startTime) {
      int length = getAnimLength(anim);
      // True once the time since startTime, in either direction, covers one full pass at 3 ticks
      // per entry; e.g. length 4 has played after 12 ticks.
      return GameUtils.abs(animClock - startTime) >= length * 3;
   }

   public static int withBit15(int value) {
      return value | 32768;
   }

   public static int withBit16(int value) {
      return value | 65536;
   }
}
