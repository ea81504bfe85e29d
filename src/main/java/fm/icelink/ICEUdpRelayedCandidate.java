/*
 * Relayed candidate whose address is on the relay. serverAddress, set only by the host-candidate
 * constructor, is where the keep-alive sends packets meant for this candidate.
 */
package fm.icelink;

public class ICEUdpRelayedCandidate extends ICECandidate
{
	private TransportAddress _serverAddress;

	public ICEUdpRelayedCandidate(TransportAddress address, long priority) {
		super(address, priority, null);
	}

	public ICEUdpRelayedCandidate(ICEUdpHostCandidate hostCandidate, TransportAddress address, TransportAddress serverAddress, long priority) {
		super(address, priority, hostCandidate);
		_serverAddress = serverAddress;
	}

	public TransportAddress getServerAddress() {
		return _serverAddress;
	}
}
