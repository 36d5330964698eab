/*
 * Loads images stored as bare chunk bodies, rebuilds a PNG byte stream from each, and caches up to
 * 28 of them by index. getImage uses the decimal index as the resource name, and a failed load
 * returns null, which is not cached, so the next call tries again.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

public final class ImageCache {
  private static Image[] images = new Image[28];

  public static Image loadImage(String path) {
    Image image = null;

    try {
      DataInputStream in = GameUtils.openResource(path);
      image = decodeImage(in);
      in.close();
    } catch (Exception ignored) {
    }

    return image;
  }

  private static void copyChunk(DataInputStream input, DataOutputStream output, int chunkType) throws Exception {
    // The stored length is a signed 16-bit value, so a body can be at most 32767 bytes, and -1
    // marks a chunk that is absent.
    short length = input.readShort();
    if (length == -1) {
      return;
    }

    // Four bytes beyond the body are copied too, the CRC that ends every PNG chunk.
    byte[] data = new byte[length + 4];
    input.readFully(data);
    output.writeInt(length);
    output.writeInt(chunkType);
    output.write(data);
  }

  // Rebuilds a PNG from stored chunk bodies: signature, IHDR, PLTE, tRNS, IDAT, then IEND.
  private static Image decodeImage(DataInputStream input) throws Exception {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    DataOutputStream output = new DataOutputStream(buffer);
    int pngSignatureStart = -1991225785;
    int pngSignatureEnd = 218765834;
    output.writeInt(pngSignatureStart);
    output.writeInt(pngSignatureEnd);
    copyChunk(input, output, 1229472850);
    copyChunk(input, output, 1347179589);
    copyChunk(input, output, 1951551059);
    copyChunk(input, output, 1229209940);
    // The closing chunk has no body, so its zero length, type and trailing four bytes are written
    // as constants rather than read.
    output.writeInt(0);
    output.writeInt(1229278788);
    output.writeInt(-1371381630);
    byte[] data = buffer.toByteArray();
    // Memory is collected before createImage so the rebuilt buffer and the new image fit together.
    System.gc();
    return Image.createImage(data, 0, data.length);
  }

  public static Image getImage(int index) {
    if (images[index] == null) {
      images[index] = loadImage("" + index);
    }

    return images[index];
  }
}
