/*
 * Keeps a vertically scrolling background in an off-screen image one tile row taller than the
 * screen rounded up, repainting a row whenever scrollY crosses a tile boundary. initBuffer must
 * run before setRanges, which calls start to fill the whole image. Then advance moves scrollY,
 * scroll paints the rows entering at the top, and paint copies the image twice so its ring of rows
 * wraps. New rows get the tile frame plus random decorations, kept in sprites only long enough to
 * be drawn across the rows they span.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileScroller {
   public static Graphics bufferGraphics;
   public static Image buffer;
   private static int screenWidth;
   private static int bufferHeight;
   private static int tileWidth;
   private static int tileHeight;
   private static int[] clipRect;
   public static int scrollX;
   public static int scrollY;
   public static int lastRow;
   public static int offsetX;
   /**
    * How many rows the image is rotated, from 0 to rowCount - 1.
    */
   public static int offsetY;
   private static int rowCount;
   private static int columnCount;
   // Flat list of decorations, 5 ints each: type, x, y, done flag, age in rows
   private static int[] sprites;
   private static int minType;
   private static int maxType;
   private static int spawnLimit;
   private static int typeCount;
   public static int scrollStep;

   public static void initBuffer(int newTileWidth, int newTileHeight) {
      tileWidth = newTileWidth;
      tileHeight = newTileHeight;
      screenWidth = GameCanvas.screenWidth;
      // Screen height rounded up to whole tiles plus one spare row; e.g. 208 high with 16-pixel
      // tiles gives 13 * 16 + 16 = 224 and rowCount 14.
      bufferHeight = (GameCanvas.screenHeight + tileHeight - 1) / tileHeight * tileHeight + tileHeight;
      clipRect = new int[]{0, 0, screenWidth, bufferHeight};
      columnCount = (screenWidth + tileWidth - 1) / tileWidth;
      rowCount = bufferHeight / tileHeight;
      buffer = Image.createImage(screenWidth, bufferHeight);
      bufferGraphics = buffer.getGraphics();
   }

   /**
    * min is the tile frame for every cell and max the first decoration frame; limit and count
    * bound the decoration frames picked at start and while scrolling, and frames from limit up are
    * laid in runs.
    */
   public static void setRanges(int min, int max, int limit, int count) {
      minType = min;
      maxType = max;
      spawnLimit = limit;
      typeCount = count;
      start();
   }

   public static void reset() {
      scrollX = 0;
      scrollY = 0;
      lastRow = scrollY / tileHeight;
      offsetX = 0;
      offsetY = 0;
   }

   public static void start() {
      reset();
      paintInitial();
      scrollStep = 1;
   }

   private static void paintInitial() {
      for (int row = 0; row < rowCount; row++) {
         for (int col = 0; col < columnCount; col++) {
            int x = col * tileWidth;
            int y = row * tileHeight;
            GameUtils.randomUpTo(1);
            // Tiles are placed by their corner.
            SpriteSheet.drawFrame(bufferGraphics, minType, x, y, Graphics.TOP | Graphics.LEFT, clipRect);
         }
      }

      int count = 4 + GameUtils.randomUpTo(8);

      // A try is kept only if it overlaps none already kept, so fewer than count may land.
      for (int n = 0; n < count; n++) {
         int x = 20 + GameUtils.randomUpTo(screenWidth - 40);
         int y = 20 + GameUtils.randomUpTo(bufferHeight - 40);
         int type = maxType + GameUtils.randomUpTo(spawnLimit - maxType - 1);
         if (isPlaceFree(type, x, y)) {
            addSprite(type, x, y);
         }
      }

      // Walking backward keeps unvisited entries in place as each drawn one is removed, so the
      // list ends null.
      for (int idx = getSpriteCount() - 1; idx >= 0; idx--) {
         SpriteSheet.drawFrame(
            bufferGraphics, sprites[idx * 5], sprites[idx * 5 + 1], sprites[idx * 5 + 2], Graphics.BOTTOM | Graphics.HCENTER, clipRect
         );
         sprites = removeSprite(idx);
      }
   }

   public static void scroll() {
      int currentRow = scrollY / tileHeight;
      if (currentRow != lastRow) {
         // Negative when scrollY fell; then no row is painted, but lastRow still follows.
         int rowsToAdvance = currentRow - lastRow;

         for (int step = 0; step < rowsToAdvance; step++) {
            offsetY++;
            if (offsetY >= rowCount) {
               offsetY = 0;
            }

            // The row paint places just above the screen top; e.g. rowCount 14 and offsetY 1 give
            // row 12, drawn at 13 * 16 - 224 = -16 plus the sub-tile scroll.
            int bufferRow = rowCount - 1 - offsetY;

            for (int col = 0; col < columnCount; col++) {
               GameUtils.randomUpTo(1);
               SpriteSheet.drawFrame(
                  bufferGraphics,
                  minType,
                  col * tileWidth,
                  bufferRow * tileHeight,
                  Graphics.TOP | Graphics.LEFT,
                  clipRect
               );
            }

            // An exception ends decoration work for this row only; the step loop goes on.
            try {
               int spawnCount = GameUtils.randomUpTo(8);

               for (int n = 0; n < spawnCount; n++) {
                  int x = 10 + GameUtils.randomUpTo(GameCanvas.screenWidth - 20);
                  int y = bufferRow * tileHeight + tileHeight - GameUtils.randomUpTo(tileHeight / 2);
                  int type = maxType + GameUtils.randomUpTo(typeCount - 1);
                  if (isPlaceFree(type, x, y)) {
                     // Frames from spawnLimit up need room one width to each side, then gain up to
                     // two copies each way, each added while its neighbour's edge is still on
                     // screen; e.g. width 40 at x 50: 50 - 20 > 0 adds one at 10, 50 - 60 does
                     // not.
                     if (type >= spawnLimit) {
                        if (isPlaceFree(type, x + SpriteSheet.getWidth(type), y)
                           && isPlaceFree(type, x - SpriteSheet.getWidth(type), y)) {
                           short width = SpriteSheet.getWidth(type);
                           addSprite(type, x, y);
                           if (x - width / 2 > 0) {
                              addSprite(type, x - width, y);
                              if (x - width * 3 / 2 > 0) {
                                 addSprite(type, x - width * 2, y);
                              }
                           }

                           if (x + width / 2 < GameCanvas.screenWidth) {
                              addSprite(type, x + width, y);
                              if (x + width * 3 / 2 < GameCanvas.screenWidth) {
                                 addSprite(type, x + width * 2, y);
                              }
                           }
                        }
                     } else {
                        addSprite(type, x, y);
                     }
                  }
               }

               // Covers only the new row, so each decoration draws just its slice here.
               int[] rowClip = new int[]{0, bufferRow * tileHeight, screenWidth, bufferRow * tileHeight + tileHeight};
               int idx = 0;

               while (idx < getSpriteCount()) {
                  if (sprites[idx * 5 + 3] == 0) {
                     int spriteType = sprites[idx * 5];
                     int spriteX = sprites[idx * 5 + 1];
                     // Rows are painted upward and wrap from row 0 to the bottom row, so a
                     // decoration near the top moves down one buffer height; e.g. buffer 224, y
                     // 10, row bottom 224: 214 > 112, so y becomes 234.
                     if (GameUtils.abs(rowClip[3] - sprites[idx * 5 + 2]) > bufferHeight / 2) {
                        sprites[idx * 5 + 2] += bufferHeight;
                     }

                     int spriteY = sprites[idx * 5 + 2];
                     SpriteSheet.drawFrame(bufferGraphics, spriteType, spriteX, spriteY, Graphics.BOTTOM | Graphics.HCENTER, rowClip);
                     // Later rows lie above this one, so once the row top is more than the
                     // decoration's height above its bottom, none can reach it.
                     if (GameUtils.abs(spriteY - bufferRow * tileHeight) > SpriteSheet.getHeight(spriteType)) {
                        sprites[idx * 5 + 3] = 1;
                     }
                  }

                  // Every entry ages once per painted row, done or not, and is dropped at 5; idx--
                  // revisits the entry shifted into its slot.
                  sprites[idx * 5 + 4]++;
                  if (sprites[idx * 5 + 4] == 5) {
                     sprites = removeSprite(idx);
                     if (sprites == null) {
                        break;
                     }

                     idx--;
                  }

                  idx++;
               }
            } catch (Exception ignored) {
            }
         }

         lastRow = currentRow;
      }
   }

   private static int getSpriteCount() {
      return sprites == null ? 0 : sprites.length / 5;
   }

   private static void addSprite(int type, int x, int y) {
      if (sprites == null) {
         sprites = new int[]{type, x, y, 0, 0};
      } else {
         sprites = GameUtils.resizeArray(sprites, sprites.length + 5);
         sprites[sprites.length - 5] = type;
         sprites[sprites.length - 5 + 1] = x;
         sprites[sprites.length - 5 + 2] = y;
      }
   }

   /**
    * Returns an array one entry shorter with later entries shifted down, or null for the last one;
    * callers must store it in sprites.
    */
   private static int[] removeSprite(int index) {
      if (sprites.length == 5) {
         return null;
      } else {
         int[] resized = GameUtils.resizeArray(sprites, sprites.length - 5);
         int offset = index * 5;
         if (offset < resized.length) {
            System.arraycopy(sprites, offset + 5, resized, offset, sprites.length - offset - 5);
         }

         return resized;
      }
   }

   private static boolean isPlaceFree(int type, int x, int y) {
      short width = SpriteSheet.getWidth(type);
      short height = SpriteSheet.getHeight(type);
      int[] bounds = new int[]{x - width / 2, y - height, x + width / 2, y};

      for (int idx = 0; idx < getSpriteCount(); idx++) {
         int otherType = sprites[idx * 5];
         short otherWidth = SpriteSheet.getWidth(otherType);
         short otherHeight = SpriteSheet.getHeight(otherType);
         int otherX = sprites[idx * 5 + 1];
         int otherY = sprites[idx * 5 + 2];
         // Fails whenever both frames are at least 128 wide, wherever they lie.
         if (width >= 128 && otherWidth >= 128) {
            return false;
         }

         int[] otherBounds = new int[]{otherX - otherWidth / 2, otherY - otherHeight, otherX + otherWidth / 2, otherY};
         if (GameUtils.rectsIntersect(bounds, otherBounds)) {
            return false;
         }
      }

      return true;
   }

   public static void paint(Graphics g, int[] clip) {
      GameUtils.setClip(g, clip);
      // The second copy, one buffer height higher, fills the gap the rotation opens above the
      // first.
      int x = scrollX % tileWidth + offsetX * tileWidth;
      int y = scrollY % tileHeight + offsetY * tileHeight;
      g.drawImage(buffer, x, y, 0);
      g.drawImage(buffer, x, -bufferHeight + y, 0);
   }

   public static void advance() {
      // Only moves the position; scroll must run to paint rows that came into view.
      scrollY += scrollStep;
   }
}
