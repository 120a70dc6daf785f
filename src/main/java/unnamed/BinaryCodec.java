/*
 * Encodes ints, bytes and strings in big-endian form, either onto an OutputStream or straight into
 * byte arrays, and decodes them back from arrays. Strings use one of two layouts. The first is a
 * four-byte header whose top bit selects one or two bytes per char, read back by readString,
 * readCharAt, readSubstring, readLength and readCharCount. The second is a single length byte
 * followed by one byte per char. Readers take the offset of the header and assume the array
 * already holds the whole record. resizeBytes grows a byte buffer while keeping its filled prefix.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class BinaryCodec {

   /**
    * Returns a new array holding the first elementCount bytes, or null if allocation fails. The
    * size is existing.length + grow unless that is no more than elementCount + reserve, in which
    * case it becomes elementCount + reserve + grow. E.g. length 10, grow 4, count 8 and reserve 8
    * give 14 <= 16, so the size is 20.
    */
   public static final byte[] resizeBytes(byte[] existing, int elementCount, int reserve, int grow) {
      int newSize;
      if ((newSize = existing.length + grow) <= elementCount + reserve) {
         newSize = elementCount + reserve + grow;
      }

      try {
         byte[] newBuffer = new byte[newSize];
         System.arraycopy(existing, 0, newBuffer, 0, elementCount);
         return newBuffer;
      } catch (OutOfMemoryError e) {
         return null;
      }
   }

   // The length header holds the char count for single-byte text; for two-byte text
   // its high bit is set and the remaining bits hold the byte count.
   public static final void writeEncodedString(OutputStream out, String value, boolean asciiOnly) throws IOException {
      int length = value.length();
      // Masking the char count clears bit 31, which marks single-byte text; the two-byte case
      // doubles the count to bytes, so 3 chars give 0x80000006.
      int encodedLength = asciiOnly ? length & 0x7fffffff : length << 1 | 0x80000000;
      writeInt(out, encodedLength);
      if(asciiOnly) {
         // ISO-8859-1 gives one byte per char for codes up to 255, matching the char count in the
         // header.
         out.write(value.getBytes("ISO-8859-1"));
      } else {
         char[] chars = value.toCharArray();
         int mask = 255;

         for(int i = 0; i < chars.length; ++i) {
            // Each char goes out high byte first, the order the readers rebuild with msb << 8.
            out.write((chars[i] >> 8) & mask);
            out.write(chars[i] & mask);
         }
      }

   }

   /**
    * index counts chars, not bytes. The header only picks a stride of one or two bytes, and index
    * is not checked against the stored length.
    */
   public static final char readCharAt(byte[] buffer, int offset, int index) {
      int length = readInt(buffer, offset);
      offset += 4;
      boolean ascii = (length & Integer.MIN_VALUE) != Integer.MIN_VALUE;
      char c;
      if(ascii) {
         c = (char)(buffer[offset + index] & 255);
      } else {
         byte msb = buffer[offset + index * 2];
         byte lsb = buffer[offset + index * 2 + 1];
         // Masking lsb stops its sign extension from overwriting the high byte, and the char cast
         // drops sign bits from msb. E.g. bytes 0x00, 0xE9 give 0x00E9.
         c = (char)(msb << 8 | lsb & 255);
      }

      return c;
   }

   public static final String readString(byte[] buffer, int offset) {
      int length = readInt(buffer, offset);
      offset += 4;
      boolean ascii = (length & Integer.MIN_VALUE) != Integer.MIN_VALUE;
      // With the flag cleared, length counts chars for single-byte text but bytes for two-byte
      // text, hence the halving below.
      length &= Integer.MAX_VALUE;
      StringBuffer str = null;
      int i;
      if(ascii) {
         str = new StringBuffer(length);

         for(i = 0; i < length; ++i) {
            str.append((char)(buffer[offset++] & 255));
         }
      } else {
         str = new StringBuffer(length / 2);

         for(i = 0; i < length / 2; ++i) {
            byte msb = buffer[offset++];
            byte lsb = buffer[offset++];
            char c = (char)(msb << 8 | lsb & 255);
            str.append(c);
         }
      }

      return str.toString();
   }

   public static final String readSubstring(byte[] buffer, int offset, int start, int len) {
      int length = readInt(buffer, offset);
      offset += 4;
      boolean ascii = (length & Integer.MIN_VALUE) != Integer.MIN_VALUE;
      // start and len are in chars and are scaled to byte positions for two-byte text; e.g. start
      // 2 and len 3 span offset+4 up to offset+10.
      int begin = ascii?offset + start:offset + start * 2;
      int end = ascii?begin + len:begin + len * 2;
      StringBuffer str = new StringBuffer(len);
      int i;
      if(ascii) {
         for(i = begin; i < end; ++i) {
            str.append((char)(buffer[i] & 255));
         }
      } else {
         for(i = begin; i < end; ) {
            byte msb = buffer[i++];
            byte lsb = buffer[i++];
            char c = (char)(msb << 8 | lsb & 255);
            str.append(c);
         }
      }

      return str.toString();
   }

   /**
    * Returns the header without its flag bit: a char count for single-byte text but a byte count
    * for two-byte text, whereas readCharCount gives chars in both cases.
    */
   public static final int readLength(byte[] buffer, int offset) {
      int length = readInt(buffer, offset);
      length &= Integer.MAX_VALUE;
      return length;
   }

   public static final int readCharCount(byte[] buffer, int offset) {
      int length = readInt(buffer, offset);
      boolean ascii = (length & Integer.MIN_VALUE) != Integer.MIN_VALUE;
      length &= Integer.MAX_VALUE;
      return ascii?length:length / 2;
   }

   /**
    * Writes the high byte first, the order readInt expects; OutputStream.write keeps only the low
    * eight bits of its argument.
    */
   public static final void writeInt(OutputStream out, int value) throws IOException {
      int mask = 255;
      out.write((byte)(value >> 24));
      out.write((byte)((value >> 16) & mask));
      out.write((byte)((value >> 8) & mask));
      out.write((byte)value);
   }

   public static final void putInt(byte[] buffer, int offset, int value) {
      buffer[offset++] = (byte)(value >> 24);
      buffer[offset++] = (byte)((value >> 16) & 255);
      buffer[offset++] = (byte)((value >> 8) & 255);
      buffer[offset] = (byte)value;
   }

   /**
    * Each byte is masked before shifting so that a negative byte does not sign-extend over the
    * higher bytes.
    */
   public static final int readInt(byte[] buffer, int offset) {
      return (buffer[offset] & 255) << 24 |
             (buffer[offset + 1] & 255) << 16 |
             (buffer[offset + 2] & 255) << 8 |
             buffer[offset + 3] & 255;
   }

   public static final void writeByte(OutputStream out, int value) throws IOException {
      out.write(value & 255);
   }

   public static final void putByte(byte[] buffer, int offset, int value) {
      buffer[offset] = (byte)value;
   }

   public static final void writeLengthPrefixedString(OutputStream out, String value) throws IOException {
      // The length byte keeps only the low eight bits of the length, so readers see at most 255
      // chars.
      out.write(value.length() & 255);
      out.write(value.getBytes("ISO-8859-1"));
   }

   public static final void putLengthPrefixedString(byte[] buffer, int offset, String value) {
      // Only as many chars as the length byte records are stored, each cut to its low byte; the
      // array needs room for offset + 1 + length bytes.
      int length = value.length() & 255;
      int end = offset + 1;
      buffer[offset] = (byte)length;

      for(int i = 0; i < length; ++i) {
         buffer[end++] = (byte)value.charAt(i);
      }

   }

   public static final String readLengthPrefixedString(byte[] buffer, int offset) {
      int length = buffer[offset] & 255;
      ++offset;
      StringBuffer str = new StringBuffer(length);

      for(int i = 0; i < length; ++i) {
         str.append((char)(buffer[offset++] & 255));
      }

      return str.toString();
   }

   /**
    * Uses the same big-endian layout as readInt.
    */
   public static final int readIntBigEndian(byte[] buffer, int offset) {
      return (buffer[offset] & 255) << 24 |
              (buffer[offset + 1] & 255) << 16 |
              (buffer[offset + 2] & 255) << 8 |
              buffer[offset + 3] & 255;
   }

   /**
    * Writes the same four-byte layout as putInt, which readIntBigEndian reads back.
    */
   public static final void putIntMasked(byte[] buffer, int offset, int value) {
      buffer[offset] = (byte)(255 & (value >> 24));
      buffer[offset + 1] = (byte)(255 & (value >> 16));
      buffer[offset + 2] = (byte)(255 & (value >> 8));
      buffer[offset + 3] = (byte)(255 & value);
   }
}
