/*
 * Reads four big-endian bytes at offset as an unsigned 32-bit value in a long; FF 00 00 01 gives
 * 4278190081.
 */
package fm;

public class BitAssistant
{
	public static long toLongFromIntegerNetwork(byte[] value, int offset) {
		return ((value[offset] & 0xFFL) << 24) | ((value[offset + 1] & 0xFFL) << 16) | ((value[offset + 2] & 0xFFL) << 8) | (value[offset + 3] & 0xFFL);
	}
}
