/*
 * Base class for ICE candidates: a transport address, a priority and, for derived candidates, the
 * host candidate they came from. Host candidates override getHostCandidate to return themselves.
 * Other kinds return whatever was passed to the constructor, which can be null.
 */
package fm.icelink;

public abstract class ICECandidate
{
	private TransportAddress _address;

	private long _priority;

	private ICEUdpHostCandidate _hostCandidate;

	protected ICECandidate(TransportAddress address, long priority, ICEUdpHostCandidate hostCandidate) {
		_address = address;
		_priority = priority;
		_hostCandidate = hostCandidate;
	}

	public String getIPAddress() {
		return _address.getIPAddress();
	}

	public int getPort() {
		return _address.getPort();
	}

	public long getPriority() {
		return _priority;
	}

	public ICECandidate getHostCandidate() {
		return _hostCandidate;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + _address;
	}
}
