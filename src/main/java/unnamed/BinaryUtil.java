/*
 * Static helpers for a 240x320 MIDP game: CRC-32, big-endian int packing, bounded random numbers,
 * resource and image loading, a comma/tab table parser, and drawing through GameManager.graphics.
 * The drawing methods share one translation, offsetX/offsetY, which translate accumulates and
 * resetOffset clears. Every drawing call adds it to its coordinates, except drawRgb and resetClip.
 * The anchored and clipped draws set a clip and leave it in effect until resetClip or another
 * setClip. The static initializer fills the CRC table and seeds the random generator before any
 * method runs.
 */
package unnamed;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class BinaryUtil {
   /**
    * One entry per byte value, filled by the static initializer; crc32 indexes it with the low
    * byte of the running checksum.
    */
   public static int[] crcTable = new int[256];
   private static final Random random;
   /**
    * Set to -1 by the static initializer; within this class only loadImage reads it.
    */
   public static int readerState;
   /**
    * Part of the shared drawing translation that translate adds to and resetOffset zeroes.
    */
   private static int offsetX;
   private static int offsetY;

   /**
    * Reflected CRC-32: starts from all ones, folds each byte through the table and inverts at the
    * end, so the ASCII bytes "123456789" give 0xCBF43926.
    */
   public static int crc32(byte[] data, int offset, int length) {
      int crc = -1;

      for(int i = offset; i < length + offset; ++i) {
         // The & 255 keeps only the low eight bits, so a negative byte's sign extension cannot
         // push the table index out of range; >>> shifts in zeros.
         crc = crcTable[(crc ^ data[i]) & 255] ^ crc >>> 8;
      }

      return ~crc;
   }

   /**
    * Big-endian: value 0x01020304 is stored as 1, 2, 3, 4, and offset + 3 must be inside the
    * buffer.
    */
   public static void writeInt(byte[] buffer, int offset, int value) {
      buffer[offset] = (byte)(value >> 24 & 255);
      buffer[offset + 1] = (byte)(value >> 16 & 255);
      buffer[offset + 2] = (byte)(value >> 8 & 255);
      buffer[offset + 3] = (byte)(value & 255);
   }

   public static int readInt(byte[] buffer, int offset) {
      // Each byte is masked before shifting so that a byte of -1 adds 0xFF instead of
      // sign-extending over the higher bytes.
      return (buffer[offset] & 255) << 24 | (buffer[offset + 1] & 255) << 16 | (buffer[offset + 2] & 255) << 8 | buffer[offset + 3] & 255;
   }

   public static int randomInt(int low, int high) {
      // The range is inclusive: >>> 1 clears the sign bit so the remainder is never negative, so
      // low 3 and high 5 give 3, 4 or 5. The method requires high >= low.
      return (random.nextInt() >>> 1) % (high - low + 1) + low;
   }

   public static boolean rectsOverlap(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
      // The comparisons are strict, so rectangles that only share an edge do not overlap: x1 0,
      // width1 10 and x2 10 gives 10 > 10, which is false.
      return y1 + height1 > y2 && y1 < y2 + height2 && x1 + width1 > x2 && x1 < x2 + width2;
   }

   /**
    * Returns null if anything fails. A missing resource gives a null stream, which throws on the
    * first read, and that exception is swallowed.
    */
   public static byte[] readResource(String path) {
      DataWriter writer = null;
      InputStream stream = null;
      byte[] data = null;

      try {
         // Through this class, so that the game's own class loader finds the resource on desktop
         // JVMs too; a name without a leading '/' resolves against the unnamed package.
         stream = BinaryUtil.class.getResourceAsStream(path);
         writer = new DataWriter();

         for(int read = stream.read(); read >= 0; read = stream.read()) {
            writer.writeByte(read);
         }

         data = writer.toByteArray();
      } catch (Exception e) {
      } finally {
         // Runs whether or not reading succeeded, so the stream is always closed; errors while
         // closing are ignored.
         try {
            if (writer != null) {
               writer.reset();
            }

            if (stream != null) {
               stream.close();
            }
         } catch (Exception e) {
         }
      }

      return data;
   }

   public static Image createRgbImage(int[] rgb, int width, int height) {
      // Passing true keeps each pixel's alpha byte, so transparent pixels stay transparent.
      return Image.createRGBImage(rgb, width, height, true);
   }

   public static Image createImage(int width, int height) {
      return Image.createImage(width, height);
   }

   public static Image loadImage(String path) {
      // Adds ".png" unless the name already ends with it in any letter case. When creation fails
      // it prints the path and returns null.
      if (!path.toLowerCase().endsWith(".png")) {
         path = new StringBuffer().append(path).append(".png").toString();
      }

      Image image = null;

      try {
         if (readerState != -1) {
            image = Image.createImage(path);
         } else {
            image = Image.createImage(path);
         }
      } catch (Exception e) {
         System.out.println(new StringBuffer().append("readImage(String pathName) error, no this image!!! ").append(path).toString());
      }

      return image;
   }

   /**
    * The first two bytes of the resource are skipped, then parseLine runs until the reader is
    * empty. Each line becomes one row, and rows may differ in length.
    */
   public static String[][] parseCsv(String path) {
      ObjectList rows = new ObjectList();
      char[] separators = new char[]{',', '\t'};
      byte[] bytes = readResource(path);
      DataReader reader = new DataReader(bytes);
      reader.skip(2);

      while(reader.available() != 0) {
         rows.add(parseLine(reader, separators));
      }

      reader.close();
      String[][] table = new String[rows.size][];

      for(int i = 0; i < table.length; ++i) {
         table[i] = (String[])rows.get(i);
      }

      return table;
   }

   // Reads one line up to '\r', splitting it at any of the separator characters.
   private static String[] parseLine(DataReader reader, char[] separators) {
      // No quoting is recognised: "a,,b" yields "a", "", "b", and an empty line yields one empty
      // field.
      ObjectList fields = new ObjectList();
      StringBuffer field = new StringBuffer();
      // Starts as a space so that, when nothing is read, the check after the loop does not take
      // the line as ending at '\r'.
      char ch = ' ';

      nextChar:
      while(reader.available() != 0 && (ch = reader.readChar()) != '\r') {
         if (separators != null) {
            for(int i = 0; i < separators.length; ++i) {
               if (ch == separators[i]) {
                  fields.add(field.toString());
                  field.delete(0, field.length());
                  continue nextChar;
               }
            }
         }

         field.append(ch);
      }

      // The last field is added even when it is empty, because no separator follows it.
      fields.add(field.toString());
      // The skip happens only when the line ended at '\r' and input remains; it drops what follows
      // the '\r' before the next line starts.
      if (reader.available() != 0 && ch == '\r') {
         reader.skip(2);
      }

      String[] result = new String[fields.size];

      for(int i = 0; i < result.length; ++i) {
         result[i] = (String)fields.get(i);
      }

      return result;
   }

   /**
    * Calls add up: translate(10, 0) twice shifts every later draw 20 pixels right, until
    * resetOffset is called.
    */
   public static void translate(int dx, int dy) {
      offsetX += dx;
      offsetY += dy;
   }

   public static int getOffsetX() {
      return offsetX;
   }

   public static int getOffsetY() {
      return offsetY;
   }

   public static void resetOffset() {
      offsetX = 0;
      offsetY = 0;
   }

   public static void setClip(int x, int y, int width, int height) {
      x += getOffsetX();
      y += getOffsetY();
      GameManager.graphics.setClip(x, y, width, height);
   }

   public static void resetClip() {
      // Covers the whole screen in raw coordinates, without the offset.
      GameManager.graphics.setClip(0, 0, 240, 320);
   }

   public static void setColor(int color) {
      GameManager.graphics.setColor(color);
   }

   public static void drawRect(int x, int y, int width, int height) {
      x += getOffsetX();
      y += getOffsetY();
      GameManager.graphics.drawRect(x, y, width, height);
   }

   public static void fillRect(int x, int y, int width, int height) {
      x += getOffsetX();
      y += getOffsetY();
      GameManager.graphics.fillRect(x, y, width, height);
   }

   public static void drawLine(int x1, int y1, int x2, int y2) {
      x1 += getOffsetX();
      y1 += getOffsetY();
      x2 += getOffsetX();
      y2 += getOffsetY();
      GameManager.graphics.drawLine(x1, y1, x2, y2);
   }

   public static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
      x1 += getOffsetX();
      y1 += getOffsetY();
      x2 += getOffsetX();
      y2 += getOffsetY();
      x3 += getOffsetX();
      y3 += getOffsetY();
      GameManager.graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
   }

   public static void clearScreen(int color) {
      setClip(0, 0, 240, 320);
      setColor(color);
      fillRect(0, 0, 240, 320);
   }

   public static void drawString(String text, int x, int y, int anchor) {
      x += getOffsetX();
      y += getOffsetY();
      // Maps codes to Graphics anchors: 0 TOP|LEFT, 1 TOP|RIGHT, 2 BOTTOM|LEFT, 3 BOTTOM|RIGHT, 4
      // BASELINE|HCENTER, 5 TOP|HCENTER. Any other code draws nothing.
      switch(anchor) {
      case 0:
         GameManager.graphics.drawString(text, x, y, 20);
         break;
      case 1:
         GameManager.graphics.drawString(text, x, y, 24);
         break;
      case 2:
         GameManager.graphics.drawString(text, x, y, 36);
         break;
      case 3:
         GameManager.graphics.drawString(text, x, y, 40);
         break;
      case 4:
         GameManager.graphics.drawString(text, x, y, 65);
         break;
      case 5:
         GameManager.graphics.drawString(text, x, y, 17);
      }

   }

   public static void drawSubstring(String text, int offset, int length, int x, int y, int anchor) {
      x += getOffsetX();
      y += getOffsetY();
      // Uses the same codes as drawString, but an unknown code prints a message instead of
      // drawing.
      switch(anchor) {
      case 0:
         GameManager.graphics.drawSubstring(text, offset, length, x, y, 20);
         break;
      case 1:
         GameManager.graphics.drawSubstring(text, offset, length, x, y, 24);
         break;
      case 2:
         GameManager.graphics.drawSubstring(text, offset, length, x, y, 36);
         break;
      case 3:
         GameManager.graphics.drawSubstring(text, offset, length, x, y, 40);
         break;
      case 4:
         GameManager.graphics.drawSubstring(text, offset, length, x, y, 65);
         break;
      case 5:
         GameManager.graphics.drawSubstring(text, offset, length, x, y, 17);
         break;
      default:
         System.out.println("drawString(String s, int x, int y, byte anchor) ! no this anchor, do it yourself");
      }

   }

   public static void drawImage(Image image, int x, int y) {
      x += getOffsetX();
      y += getOffsetY();
      // Skips images that lie wholly off screen: a 32-wide image at x -40 ends at -8 and is not
      // drawn.
      if (x <= 240 && x + image.getWidth() >= 0 && y <= 320 && y + image.getHeight() >= 0) {
         GameManager.graphics.drawImage(image, x, y, 20);
      }
   }

   public static void drawRegion(Image image, int srcX, int srcY, int width, int height, byte transform, int x, int y) {
      x += getOffsetX();
      y += getOffsetY();
      if (x <= 240 && x + width >= 0 && y <= 320 && y + height >= 0) {
         // Maps codes to Sprite transforms: 0 TRANS_NONE, 1 TRANS_MIRROR, 2 TRANS_MIRROR_ROT180, 3
         // TRANS_ROT180. Other codes draw nothing, and the cull above uses the region's size.
         switch(transform) {
         case 0:
            GameManager.graphics.drawRegion(image, srcX, srcY, width, height, 0, x, y, 20);
            break;
         case 1:
            GameManager.graphics.drawRegion(image, srcX, srcY, width, height, 2, x, y, 20);
            break;
         case 2:
            GameManager.graphics.drawRegion(image, srcX, srcY, width, height, 1, x, y, 20);
            break;
         case 3:
            GameManager.graphics.drawRegion(image, srcX, srcY, width, height, 3, x, y, 20);
         }

      }
   }

   public static void drawRgb(int[] rgb, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha) {
      // Uses raw coordinates without the offset, and draws nothing for a negative position or an
      // empty size.
      if (x >= 0 && y >= 0 && width > 0 && height > 0) {
         GameManager.graphics.drawRGB(rgb, offset, scanLength, x, y, width, height, processAlpha);
      }
   }

   public static int[] getRgb(Image image) {
      int width = image.getWidth();
      int height = image.getHeight();
      int[] pixels = new int[width * height];
      image.getRGB(pixels, 0, width, 0, 0, width, height);
      return pixels;
   }

   // Draws pixel data whose first two entries hold width and height.
   public static void drawRgbAt(int[] rgb, int x, int y) {
      x += getOffsetX();
      y += getOffsetY();
      // The whole block is skipped if either translated coordinate is negative, even when part of
      // it would be visible.
      if (x >= 0 && y >= 0) {
         // Index 2 skips the size header written by getRegionRgb, and rgb[0] serves as both the
         // scan length and the width.
         GameManager.graphics.drawRGB(rgb, 2, rgb[0], x, y, rgb[0], rgb[1], true);
      }
   }

   public static int[] getRegionRgb(Image image, int x, int y, int width, int height) {
      // The layout is width, height, then the pixels row by row, so a 3x2 region gives 8 entries
      // with the pixels starting at index 2.
      int[] pixels = new int[width * height + 2];
      image.getRGB(pixels, 2, width, x, y, width, height);
      pixels[0] = width;
      pixels[1] = height;
      return pixels;
   }

   public static void clearTop() {
      // Only restricts the clip to the top 293 rows, shifted by the offset; it fills nothing.
      setClip(0, 0, 240, 293);
   }

   public static void drawClippedRegion(Image image, int srcX, int srcY, int width, int height, byte transform, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight) {
      // Draws only when the region and the clip overlap. The clip is narrowed to their
      // intersection and stays set afterwards.
      if (rectsOverlap(clipX, clipY, clipWidth, clipHeight, x, y, width, height)) {
         int left = max(x, clipX);
         int top = max(y, clipY);
         // For a 20x20 region at 10,10 and a clip of 0,0,25,25, the clip becomes 15 by 15 at
         // 10,10, because min(30, 25) - 10 = 15.
         int clippedWidth = min(x + width, clipX + clipWidth) - left;
         int clippedHeight = min(y + height, clipY + clipHeight) - top;
         setClip(left, top, clippedWidth, clippedHeight);
         drawRegion(image, srcX, srcY, width, height, transform, x, y);
      }

   }

   public static void drawAnchored(Image image, int srcX, int srcY, int width, int height, byte transform, int x, int y, int anchor) {
      int halfWidth;
      int halfHeight;
      // Says which corner of the region (x, y) names: 0 top-left, 1 top-right, 2 bottom-left, 3
      // bottom-right, 4 centre. Other codes leave the clip unchanged and draw nothing.
      switch(anchor) {
      case 0:
         setClip(x, y, width, height);
         drawRegion(image, srcX, srcY, width, height, transform, x, y);
         break;
      case 1:
         setClip(x - width, y, width, height);
         drawRegion(image, srcX, srcY, width, height, transform, x - width, y);
         break;
      case 2:
         setClip(x, y - height, width, height);
         drawRegion(image, srcX, srcY, width, height, transform, x, y - height);
         break;
      case 3:
         setClip(x - width, y - height, width, height);
         drawRegion(image, srcX, srcY, width, height, transform, x - width, y - height);
         break;
      case 4:
         // The >> 1 rounds odd sizes down, so a 5-wide region centred at x 100 starts at 98.
         halfWidth = width >> 1;
         halfHeight = height >> 1;
         setClip(x - halfWidth, y - halfHeight, width, height);
         drawRegion(image, srcX, srcY, width, height, transform, x - halfWidth, y - halfHeight);
      }

   }

   public static void drawRegionAt(Image image, int srcX, int srcY, int width, int height, byte transform, int x, int y) {
      drawAnchored(image, srcX, srcY, width, height, transform, x, y, 0);
   }

   public static void drawAnchoredOffset(Image image, int srcX, int srcY, int width, int height, int x, int y, int anchor) {
      // Draws the whole image, shifted so that source point (srcX, srcY) lands on the frame's
      // corner, and the clip trims it to width by height. With srcX 32 and x 100 the image starts
      // at 68.
      switch(anchor) {
      case 0:
         setClip(x, y, width, height);
         drawImage(image, x - srcX, y - srcY);
         break;
      case 1:
         setClip(x - width, y, width, height);
         drawImage(image, x - srcX - width, y - srcY);
         break;
      case 2:
         setClip(x, y - height, width, height);
         drawImage(image, x - srcX, y - srcY - height);
         break;
      case 3:
         setClip(x - width, y - height, width, height);
         drawImage(image, x - srcX - width, y - srcY - height);
         break;
      case 4:
         int halfWidth = width >> 1;
         int halfHeight = height >> 1;
         setClip(x - halfWidth, y - halfHeight, width, height);
         drawImage(image, x - srcX - halfWidth, y - srcY - halfHeight);
      }

   }

   public static void drawAt(Image image, int srcX, int srcY, int width, int height, int x, int y) {
      drawAnchoredOffset(image, srcX, srcY, width, height, x, y, 0);
   }

   public static void drawImageAt(Image image, int x, int y) {
      // The frame is the full image, so the clip it leaves set equals the image's bounds.
      drawAt(image, 0, 0, image.getWidth(), image.getHeight(), x, y);
   }

   public static int abs(int value) {
      // Integer.MIN_VALUE has no positive counterpart, so it comes back unchanged.
      return value >= 0 ? value : -value;
   }

   public static int max(int a, int b) {
      return Math.max(a, b);
   }

   private static int min(int a, int b) {
      return Math.min(a, b);
   }

   public static int distance(int x1, int y1, int x2, int y2) {
      int dx = Math.abs(x2 - x1);
      int dy = Math.abs(y2 - y1);
      if (dx != 0 || dy != 0) {
         if (dx == 0) {
            return dy;
         } else {
            // Multiplying the sum by 100 keeps one decimal digit through the integer root before
            // the division by 10: dx 3 and dy 4 give sqrt(2500) = 50, so the result is 5.
            return dy == 0 ? dx : sqrt((pow(dx, 2) + pow(dy, 2)) * 100) / 10;
         }
      } else {
         return 0;
      }
   }

   private static int pow(int base, int exponent) {
      if (base == 2) {
         // A base of 2 becomes a shift. Other bases are multiplied in exponent - 1 more times, and
         // exponent 0 gives 1.
         return 1 << exponent;
      } else {
         int result = base;
         if (exponent == 0) {
            return 1;
         } else {
            for(int i = 0; i < exponent - 1; ++i) {
               result *= base;
            }

            return result;
         }
      }
   }

   // Integer square root: grows an upper bound by powers of three, then bisects.
   private static int sqrt(int value) {
      int high;
      // For 2500, high takes the values 1, 3, 9, 27, 81 and stops once 81 * 81 is no longer below
      // 2500, so low starts at 27.
      for(high = 1; high * high < value; high *= 3) {
      }

      int low = high / 3;

      // For 2500 the bisection narrows low and high to 50 and 51, so the method returns 50.
      while(high - low > 1) {
         int mid = (high + low) / 2;
         if (mid * mid > value) {
            high = mid;
         } else {
            low = mid;
         }
      }

      return high - 1;
   }

   static {
      int i;
      int value;
      int bit;
      // For each byte value, eight shifts each XOR in the reflected polynomial 0xEDB88320 whenever
      // the low bit is 1.
      for(i = 0; i < 256; ++i) {
         value = i;
         bit = 8;

         while(true) {
            --bit;
            if (bit < 0) {
               break;
            }

            if ((value & 1) != 0) {
               value = 0xedb88320 ^ value >>> 1;
            } else {
               value >>>= 1;
            }
         }

         crcTable[i] = value;
      }

      // Seeded from the clock, so randomInt gives different sequences on different runs.
      random = new Random(System.currentTimeMillis());
      readerState = -1;
      // Unused quarter-wave sine table scaled by 1024.
      short[] sineTable = new short[]{0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 178, 195, 213, 230, 248, 265, 282, 299, 316, 333, 350, 367, 384, 400, 416, 433, 449, 465, 481, 496, 512, 527, 543, 558, 573, 587, 602, 616, 630, 644, 658, 672, 685, 698, 711, 724, 737, 749, 761, 773, 784, 796, 807, 818, 828, 839, 849, 859, 868, 878, 887, 896, 904, 912, 920, 928, 935, 943, 949, 956, 962, 968, 974, 979, 984, 989, 994, 998, 1002, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024, 1024};
   }
}
