/*
 * Converts between bytes and Base58 text by repeated long division of a big-endian number held in
 * an array. Encoding divides base-256 digits by 58, and decoding divides base-58 digits by 256,
 * both through the in-place divmod. Leading zero bytes and leading '1' characters map one to one,
 * and both are counted apart and restored at the end.
 */
package net.p2p;

import java.util.Arrays;

public abstract class Base58
{
  private static final char[] ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz".toCharArray();
  private static final char ZERO_CHAR = ALPHABET[0];
  /**
   * Maps an ASCII code to its alphabet index, or to -1 for characters outside the alphabet.
   */
  private static final int[] INDEX_TABLE;

  static {
    INDEX_TABLE = new int[128];
    Arrays.fill(Base58.INDEX_TABLE, -1);
    for (int i = 0; i < ALPHABET.length; i++) {
        INDEX_TABLE[ALPHABET[i]] = i;
    }
  }

  public static byte[] decode(String encoded) throws Exception
  {
    if (encoded.isEmpty())
    {
      return CodecUtils.EMPTY_BYTES;
    }

    byte[] input58 = new byte[encoded.length()];
    for (int i = 0; i < encoded.length(); ++i)
    {
      char c = encoded.charAt(i);

      int digit = c < 128 ? INDEX_TABLE[c] : -1;
      if (digit < 0)
      {
        throw new Exception("InvalidCharacter in base 58");
      }
      input58[i] = (byte)digit;
    }

    int zeros = 0;
    while (zeros < input58.length && input58[zeros] == 0) {
      ++zeros;
    }

    // A base-58 digit is smaller than a byte, so the result never needs more slots than the input
    // has characters.
    byte[] decoded = new byte[encoded.length()];
    int outputStart = decoded.length;

    for (int inputStart = zeros; inputStart < input58.length; ) {
      decoded[--outputStart] = divmod(input58, inputStart, 58, 256);
      if (input58[inputStart] == 0) {
        ++inputStart;
      }
    }

    // Division leaves zero bytes ahead of the value; they are skipped, then the slice starts zeros
    // slots earlier to put back one zero byte per leading '1', so "12" gives [0, 1].
    while (outputStart < decoded.length && decoded[outputStart] == 0) {
      ++outputStart;
    }

    return Arrays.copyOfRange(decoded, outputStart - zeros, decoded.length);
  }

  /**
   * Divides the digits from firstDigit on, read in base, by divisor in place and returns the
   * remainder: base-256 [1, 0] = 256 divided by 58 leaves [0, 4] and returns 24.
   */
  private static byte divmod(byte[] number, int firstDigit, int base, int divisor)
  {
    int remainder = 0;
    for (int i = firstDigit; i < number.length; i++) {
      int digit = (int)number[i] & 0xFF;
      int temp = remainder * base + digit;
      number[i] = (byte)(temp / divisor);
      remainder = temp % divisor;
    }
    return (byte)remainder;
  }

  public static String encode(byte[] input)
  {
    if (input.length == 0)
    {
      return "";
    }

    int zeros = 0;
    while (zeros < input.length && input[zeros] == 0) {
      ++zeros;
    }

    // Copied because divmod overwrites the digits it divides.
    input = Arrays.copyOf(input, input.length);

    // Each byte needs fewer than two Base58 characters, so twice the input length is always enough
    // room.
    char[] encoded = new char[input.length * 2];
    int outputStart = encoded.length;

    for (int inputStart = zeros; inputStart < input.length; ) {
      encoded[--outputStart] = ALPHABET[divmod(input, inputStart, 256, 58)];
      if (input[inputStart] == 0) {
        ++inputStart;
      }
    }

    while (outputStart < encoded.length && encoded[outputStart] == ZERO_CHAR) {
      ++outputStart;
    }

    while (--zeros >= 0) {
      encoded[--outputStart] = ZERO_CHAR;
    }

    return new String(encoded, outputStart, encoded.length - outputStart);
  }
}
