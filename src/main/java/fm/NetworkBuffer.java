/*
 * Reads exactly length bytes from the stream and throws IOException when the stream ends before
 * that many arrive.
 */
package fm;

import java.io.IOException;

public class NetworkBuffer
{
	public static byte[] readStream(int length, ByteInputStream stream) throws IOException {
		byte[] value = stream.readNBytes(length);
		if (value.length < length) {
			throw new IOException("Too few bytes.");
		}
		return value;
	}
}
