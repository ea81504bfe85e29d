/*
 * Base class for loop bodies: work receives the ManagedThread running it, and the owner argument
 * is ignored.
 */
package fm.icelink;

public abstract class ManagedLoopDelegate
{
	public ManagedLoopDelegate(Object owner) { }

	public abstract void work(fm.ManagedThread thread);
}
