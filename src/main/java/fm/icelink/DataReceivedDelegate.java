/*
 * Base class for byte-array callbacks: subclasses implement invoke, and the constructor ignores
 * the owner argument.
 */
package fm.icelink;

public abstract class DataReceivedDelegate
{
	public DataReceivedDelegate(Object owner) { }

	public abstract void invoke(byte[] data);
}
