/*
 * Holds processing-concluded handlers. concludeProcessing invokes each one on the calling thread,
 * in registration order, passing the agent itself as state.
 */
package fm.icelink;

import java.util.concurrent.CopyOnWriteArrayList;

public class ICEAgent
{
	private CopyOnWriteArrayList<CallbackMethod> _onProcessingConcluded = new CopyOnWriteArrayList<>();

	public void addOnProcessingConcluded(CallbackMethod handler) {
		_onProcessingConcluded.add(handler);
	}

	public void concludeProcessing() {
		for (CallbackMethod handler : _onProcessingConcluded) {
			handler.invoke(this);
		}
	}
}
