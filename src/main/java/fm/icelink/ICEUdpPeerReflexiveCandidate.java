/*
 * Peer-reflexive candidate that can be tied to the local host candidate it was learned through;
 * without one, getHostCandidate returns null.
 */
package fm.icelink;

public class ICEUdpPeerReflexiveCandidate extends ICECandidate
{
	public ICEUdpPeerReflexiveCandidate(TransportAddress address, long priority) {
		super(address, priority, null);
	}

	public ICEUdpPeerReflexiveCandidate(ICEUdpHostCandidate hostCandidate, TransportAddress address, long priority) {
		super(address, priority, hostCandidate);
	}
}
