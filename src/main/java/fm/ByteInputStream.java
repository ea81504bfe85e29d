/*
 * A ByteArrayInputStream over the given array that adds no behaviour of its own.
 */
package fm;

import java.io.ByteArrayInputStream;

public class ByteInputStream extends ByteArrayInputStream
{
	public ByteInputStream(byte[] buffer) {
		super(buffer);
	}
}
