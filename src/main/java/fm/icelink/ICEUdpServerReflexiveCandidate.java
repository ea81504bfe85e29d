/*
 * Server-reflexive candidate that can be tied to the local host candidate it came from; without
 * one, getHostCandidate returns null.
 */
package fm.icelink;

public class ICEUdpServerReflexiveCandidate extends ICECandidate
{
	public ICEUdpServerReflexiveCandidate(TransportAddress address, long priority) {
		super(address, priority, null);
	}

	public ICEUdpServerReflexiveCandidate(ICEUdpHostCandidate hostCandidate, TransportAddress address, long priority) {
		super(address, priority, hostCandidate);
	}
}
