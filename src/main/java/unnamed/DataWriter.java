/*
 * Collects values into a growable byte array in big-endian order, and hands back a copy of the
 * written bytes through toByteArray. Strings are stored as a two-byte length followed by modified
 * UTF-8 bytes. Every write checks for room first and grows the array through ensureCapacity, which
 * keeps the first size bytes.
 */
package unnamed;

public final class DataWriter {
   private byte[] buffer;
   private int size;

   public DataWriter() {
      this(128);
   }

   private DataWriter(int capacity) {
      this.buffer = new byte[capacity];
   }

   public final void writeByte(int value) {
      if(this.size + 1 > this.buffer.length) {
         // A fixed 32-byte growth always covers the 4 bytes at most that any single-value write
         // needs.
         this.ensureCapacity(32);
      }

      this.buffer[this.size++] = (byte)value;
   }

   public final void writeBytes(byte[] data) {
      this.writeBytesRange(data, 0, data.length);
   }

   public final void writeBytesRange(byte[] data, int offset, int length) {
      int capacity = this.buffer.length;
      if(this.size + length > capacity) {
         // The array grows by the shortfall plus 32. With 128 bytes, size 120 and length 20, it
         // becomes 128 + (120 + 20 - 128 + 32) = 172.
         this.ensureCapacity(this.size + length - capacity + 32);
      }

      System.arraycopy(data, offset, this.buffer, this.size, length);
      this.size += length;
   }

   public final void writeBoolean(boolean value) {
      if(this.size + 1 > this.buffer.length) {
         this.ensureCapacity(32);
      }

      this.buffer[this.size++] = (byte)(value?1:0);
   }

   public final void writeShort(int value) {
      if(this.size + 2 > this.buffer.length) {
         this.ensureCapacity(32);
      }

      // Only the low 16 bits are kept, high byte first: 0x1234 gives 0x12 then 0x34.
      this.buffer[this.size++] = (byte)(value >> 8 & 255);
      this.buffer[this.size++] = (byte)(value & 255);
   }

   public final void writeInt(int value) {
      if(this.size + 4 > this.buffer.length) {
         this.ensureCapacity(32);
      }

      this.buffer[this.size++] = (byte)(value >> 24 & 255);
      this.buffer[this.size++] = (byte)(value >> 16 & 255);
      this.buffer[this.size++] = (byte)(value >> 8 & 255);
      this.buffer[this.size++] = (byte)(value & 255);
   }

   public final void writeUTF(String text) {
      int length = text.length();
      int utfLength = 0;
      char[] chars = new char[length];
      int pos = 0;
      text.getChars(0, length, chars, 0);

      int index;
      char ch;
      for(index = 0; index < length; ++index) {
         // The character 0 falls outside 1 to 127 and takes the two-byte form 0xC0 0x80, as in
         // modified UTF-8.
         if((ch = chars[index]) >= 1 && ch <= 127) {
            ++utfLength;
         } else if(ch > 2047) {
            utfLength += 3;
         } else {
            utfLength += 2;
         }
      }

      // A length that does not fit the 16-bit prefix is refused, as DataOutputStream refuses it.
      if(utfLength > 65535) {
         throw new IllegalArgumentException("encoded string too long: " + utfLength + " bytes");
      }

      // Two extra bytes hold the length prefix at indexes 0 and 1, which is why pos is stepped to
      // 2 before encoding starts. For "Aé" the result is 00 03 41 C3 A9.
      byte[] bytes = new byte[utfLength + 2];
      pos = pos + 1;
      bytes[0] = (byte)(utfLength >>> 8 & 255);
      pos = pos + 1;
      bytes[1] = (byte)(utfLength & 255);

      for(index = 0; index < length; ++index) {
         if((ch = chars[index]) >= 1 && ch <= 127) {
            bytes[pos++] = (byte)ch;
         } else if(ch > 2047) {
            bytes[pos++] = (byte)(224 | ch >> 12 & 15);
            bytes[pos++] = (byte)(128 | ch >> 6 & 63);
            bytes[pos++] = (byte)(128 | ch & 63);
         } else {
            bytes[pos++] = (byte)(192 | ch >> 6 & 31);
            bytes[pos++] = (byte)(128 | ch & 63);
         }
      }

      this.writeBytes(bytes);
   }

   public final byte[] toByteArray() {
      // Returns only the first size bytes in a new array, so later writes do not change the
      // returned copy.
      return copyRange(this.buffer, 0, this.size);
   }

   public final void reset() {
      // The buffer is dropped rather than cleared, so writes and toByteArray would need a buffer
      // this instance no longer has.
      this.buffer = null;
   }

   private static byte[] copyRange(byte[] source, int offset, int length) {
      byte[] result = new byte[length];
      System.arraycopy(source, offset, result, 0, length);
      return result;
   }

   private void ensureCapacity(int increment) {
      byte[] grown = new byte[this.buffer.length + increment];
      System.arraycopy(this.buffer, 0, grown, 0, this.size);
      this.buffer = grown;
   }
}
