/*
 * Pairs a callback with a state object, so that execute() can later invoke the callback with that
 * state.
 */
package fm;

import fm.icelink.CallbackMethod;

public class CallbackState
{
	private CallbackMethod _method;

	private Object _state;

	public CallbackState(CallbackMethod method, Object state) {
		_method = method;
		_state = state;
	}

	public void execute() {
		_method.invoke(_state);
	}
}
