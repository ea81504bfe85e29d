/*
 * Base class for callbacks: subclasses implement invoke, and the constructor ignores the owner
 * argument.
 */
package fm.icelink;

public abstract class CallbackMethod
{
	public CallbackMethod(Object owner) { }

	public abstract void invoke(Object state);
}
