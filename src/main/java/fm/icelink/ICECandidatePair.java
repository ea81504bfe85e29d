/*
 * Pairs a local ICE candidate with a remote one and carries the pair's check state, nomination
 * flag and the priority computed by assignPriority. Once started, a daemon keep-alive thread wakes
 * every 5 seconds. If nothing was sent through the pair since the last wake and the component
 * allows a send, it sends a STUN Binding request through the local host candidate's broker, going
 * via the relay server when the local candidate is relayed. notifyDataSent marks outgoing traffic,
 * and stopKeepAlive ends the thread and then runs the given callback.
 */
package fm.icelink;

import fm.CallbackState;
import fm.Log;

public class ICECandidatePair
{
	private ICECandidate _localCandidate;

	private ICECandidate _remoteCandidate;

	private ICEComponent _component;

	private ICECandidatePairState _state;

	private boolean _nominated;

	private long _priority;

	/**
	 * Volatile because senders set it while the keep-alive thread reads and clears it.
	 */
	private volatile boolean _dataSent;

	private Thread _keepAlive;

	public ICECandidatePair(ICECandidate localCandidate, ICECandidate remoteCandidate, ICEComponent component) {
		_localCandidate = localCandidate;
		_remoteCandidate = remoteCandidate;
		_component = component;
	}

	public ICECandidate getLocalCandidate() {
		return _localCandidate;
	}

	public ICECandidate getRemoteCandidate() {
		return _remoteCandidate;
	}

	public ICECandidatePairState getState() {
		return _state;
	}

	public void setState(ICECandidatePairState value) {
		_state = value;
	}

	public boolean getNominated() {
		return _nominated;
	}

	public void setNominated(boolean value) {
		_nominated = value;
	}

	public long getPriority() {
		return _priority;
	}

	// RFC 5245 5.7.2, G being the controlling side's priority.
	public void assignPriority(ICEAgentRole agentRole) {
		long g = (agentRole == ICEAgentRole.Controlling) ? _localCandidate.getPriority() : _remoteCandidate.getPriority();
		long d = _localCandidate.getPriority() + _remoteCandidate.getPriority() - g;
		// d is the other side's priority. For g 100 and d 50, the priority is 2^32·50 + 2·100 + 1
		// = 214748365001. Both agents compute the same value.
		_priority = (1L << 32) * Math.min(g, d) + 2 * Math.max(g, d) + (g > d ? 1 : 0);
	}

	public void notifyDataSent() {
		_dataSent = true;
	}

	public synchronized void startKeepAlive() {
		// A second start is ignored while a thread already exists.
		if (_keepAlive != null) { return; }
		// A relayed local candidate sends through its relay server; every other kind sends
		// directly (null).
		TransportAddress serverAddress = (_localCandidate instanceof ICEUdpRelayedCandidate) ? ((ICEUdpRelayedCandidate)_localCandidate).getServerAddress() : null;
		_keepAlive = new Thread(() -> {
			try {
				while (true) {
					Thread.sleep(5000);
					// raiseSendRequest is consulted only when nothing was sent in the last
					// interval, and a false result skips this round's request.
					if (!_dataSent && _component.raiseSendRequest()) {
						try {
							((ICEUdpHostCandidate)_localCandidate.getHostCandidate()).getMessageBroker().send(new STUNMessage(STUNMessage.BindingRequest).getBytes(), _remoteCandidate, serverAddress);
						}
						catch (java.io.IOException ex) {
							// A send failure is logged and the loop keeps running.
							Log.warn("Could not send keep-alive.", ex);
						}
					}
					// Cleared every round, so the next round sends unless data flows again in the
					// meantime.
					_dataSent = false;
				}
			}
			catch (InterruptedException ex) { }
		});
		_keepAlive.setDaemon(true);
		_keepAlive.start();
	}

	public void stopKeepAlive(CallbackState callbackState) {
		Thread keepAlive;
		synchronized (this) {
			// The thread is claimed and cleared under the lock, but the interrupt and join happen
			// outside it, so other synchronized calls are not held up during the wait.
			keepAlive = _keepAlive;
			_keepAlive = null;
		}
		if (keepAlive != null) {
			// The interrupt ends the loop at its next sleep, which throws InterruptedException.
			keepAlive.interrupt();
			try {
				// The join is skipped when this is called from the keep-alive thread itself, which
				// would otherwise wait on itself forever.
				if (keepAlive != Thread.currentThread()) {
					keepAlive.join();
				}
			}
			catch (InterruptedException ex) { }
		}
		// The callback runs whether or not a thread was running.
		callbackState.execute();
	}

	@Override
	public String toString() {
		return _localCandidate + " -> " + _remoteCandidate;
	}
}
