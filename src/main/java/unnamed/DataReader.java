package unnamed;

/**
 * Reads big-endian values from a byte array: the counterpart of DataWriter, with the layout of
 * DataInputStream. readChar alone is little-endian, for the UTF-16LE text tables.
 */
public final class DataReader {
   private byte[] data;
   private int pos;

   public DataReader(byte[] data) {
      this.data = data;
   }

   public final int available() {
      return this.data.length - this.pos;
   }

   public final void close() {
      this.data = new byte[0];
      this.pos = 0;
   }

   public final void skip(int count) {
      this.pos += count;
   }

   public final byte readByte() {
      if (this.pos >= this.data.length) {
         throw new ArrayIndexOutOfBoundsException("end of data");
      }

      return this.data[this.pos++];
   }

   public final int readUnsignedByte() {
      return this.readByte() & 255;
   }

   public final boolean readBoolean() {
      return this.readByte() != 0;
   }

   public final short readShort() {
      return (short)(this.readUnsignedByte() << 8 | this.readUnsignedByte());
   }

   /** An unsigned 16-bit count, as the script blobs write before each array. */
   public final int readLength() {
      return this.readShort() & 65535;
   }

   public final int readInt() {
      return this.readShort() << 16 | this.readShort() & 65535;
   }

   public final char readChar() {
      int low = this.readUnsignedByte();
      return (char)(this.readUnsignedByte() << 8 | low);
   }

   public final void readBytes(byte[] target) {
      if (this.pos + target.length > this.data.length) {
         throw new ArrayIndexOutOfBoundsException("end of data");
      }

      System.arraycopy(this.data, this.pos, target, 0, target.length);
      this.pos += target.length;
   }

   /** Modified UTF-8 after a 16-bit length, as DataWriter.writeUTF writes it. */
   public final String readUTF() {
      int end = this.readLength() + this.pos;
      StringBuffer text = new StringBuffer();

      while (this.pos < end) {
         int ch = this.readUnsignedByte();
         if (ch >= 224) {
            ch = (ch & 15) << 12 | (this.readUnsignedByte() & 63) << 6 | this.readUnsignedByte() & 63;
         } else if (ch >= 192) {
            ch = (ch & 31) << 6 | this.readUnsignedByte() & 63;
         }

         text.append((char)ch);
      }

      return text.toString();
   }
}
