package se.welratro.domain;

/** Class with methods for manipulating multiple bytes, both signed
 and unsigned. Could be replaced with a ByteBuffer. */
public class ByteUtils
{
   /**
    * Maps -128..-1 to 128..255.
    */
   public static int toInt(byte b)
   {
      if (b >= 0)
         return b;
      else
         return b + 256;
   }

   /**
    * Builds a 32-bit integer value from four bytes.
    * @param b Byte array containing the four bytes in little-endian format.
    * @param offset Byte array index of first byte.
    * @return The 32-bit value.
    */
   public static long toUnsigned32(byte[] b, int offset)
   {
      // The top byte is shifted as a long, because 255 << 24 as an int would turn negative.
      return toInt(b[offset]) + (toInt(b[offset + 1]) << 8)
         + (toInt(b[offset + 2]) << 16) + ((long) toInt(b[offset + 3]) << 24);
   }

   /**
    * Builds a 32-bit signed integer value from four bytes.
    * @param b Byte array containing the four bytes in little-endian format.
    * @param offset Byte array index of first byte.
    * @return The 32-bit value.
    */
   public static long toSigned32(byte[] b, int offset)
   {
      long unsigned = toUnsigned32(b, offset);
      // For example, bytes ff ff ff ff give 4294967295, which becomes -1.
      if (unsigned >= 1L << 31)
         unsigned -= 1L << 32;
      return unsigned;
   }

   /**
    * Builds a 24-bit integer value from three bytes.
    * @param b Byte array containing the three bytes in little-endian format.
    * @param offset Byte array index of first byte.
    * @return The 24-bit value.
    */
   public static int toUnsigned24(byte[] b, int offset)
   {
      return toInt(b[offset]) + (toInt(b[offset + 1]) << 8)
         + (toInt(b[offset + 2]) << 16);
   }

   /** Ensures 24-bit signed value is signed 32-bit value in Java. */
   public static int toSigned24(byte[] b, int offset)
   {
      int unsigned = toUnsigned24(b, offset);
      // For example, bytes 00 00 80 give 0x800000, which becomes -8388608.
      if (unsigned >= 1 << 23)
         unsigned -= 1 << 24;
      return unsigned;
   }

   /**
    * Builds a 16-bit integer value from two bytes.
    * @param b Byte array containing the two bytes in little-endian format.
    * @param offset Byte array index of first byte.
    * @return The 16-bit unsigned value (0-65535).
    */
   public static int toUnsigned16(byte[] b, int offset)
   {
      return toInt(b[offset]) + (toInt(b[offset + 1]) << 8);
   }

   /**
    * Builds a 16-bit signed integer value from two bytes.
    * @param b Byte array containing the two bytes in little-endian format.
    * @param offset Byte array index of first byte.
    * @return The 16-bit signed value (-32768 - 32767).
    */
   public static int toSigned16(byte[] b, int offset)
   {
      int unsigned = toUnsigned16(b, offset);
      if (unsigned >= 1 << 15)
         unsigned -= 1 << 16;
      return unsigned;
   }

   public static String toString(byte[] buf, int offset)
   {
      StringBuilder s = new StringBuilder();
      // Reads up to a zero byte. Without one, the read runs past the end of buf.
      for (int i = 0; buf[offset + i] != 0; i++)
         s.append((char) buf[offset + i]);
      return s.toString();
   }

   public static byte toByte(int a)
   {
      // Expects 0 to 255, so 0xca becomes -54.
      if (a >= 128)
         return (byte) (a - 256);
      else
         return (byte) a;
   }

   public static void putUnsigned16(byte[] buf, int offset, int n)
   {
      buf[offset] = toByte(n & 0xff);
      buf[offset + 1] = toByte((n >> 8) & 0xff);
   }

   /**
    * Same bytes as putUnsigned16, since masking a two's-complement int keeps its low bits. For
    * example, -1 becomes ff ff.
    */
   public static void putSigned16(byte[] buf, int offset, int n)
   {
      buf[offset] = toByte(n & 0xff);
      buf[offset + 1] = toByte((n >> 8) & 0xff);
   }

   public static void putUnsigned32(byte[] buf, int offset, long n)
   {
      buf[offset] = toByte((int) (n & 0xff));
      buf[offset + 1] = toByte((int) ((n >> 8) & 0xff));
      buf[offset + 2] = toByte((int) ((n >> 16) & 0xff));
      buf[offset + 3] = toByte((int) ((n >> 24) & 0xff));
   }

   public static void putString(byte[] buf, int offset, String s)
   {
      for (int i = 0; i < s.length(); i++)
         buf[offset + i] = (byte) s.charAt(i);
   }

   /** Returns smallest multiple of granularity fitting n */
   public static long align(long n, long granularity)
   {
      // granularity must be a power of two. For example, align(1700, 8192) is 8192, and
      // align(8192, 8192) stays 8192.
      return (n + granularity - 1) & (~(granularity - 1));
   }

   /** Returns smallest multiple of granularity fitting n */
   public static int align(int n, int granularity)
   {
      return (n + granularity - 1) & (~(granularity - 1));
   }

}
