/*
 * Local UDP host candidate. When built from a socket, it takes the socket's bound address and port
 * and starts a MessageBroker, whose constructor starts reading from that socket; the address-only
 * constructor leaves the socket and broker null. A VirtualSocket is returned by getVirtualSocket
 * rather than getSocket.
 */
package fm.icelink;

import java.net.DatagramSocket;

public class ICEUdpHostCandidate extends ICECandidate
{
	private DatagramSocket _socket;

	private MessageBroker _messageBroker;

	public ICEUdpHostCandidate(TransportAddress address, long priority) {
		super(address, priority, null);
	}

	public ICEUdpHostCandidate(DatagramSocket socket, long priority, ICEComponent component) {
		super(new TransportAddress(socket.getLocalAddress().getHostAddress(), socket.getLocalPort()), priority, null);
		_socket = socket;
		_messageBroker = new MessageBroker(this, socket, component);
	}

	@Override
	public ICECandidate getHostCandidate() {
		return this;
	}

	public MessageBroker getMessageBroker() {
		return _messageBroker;
	}

	public DatagramSocket getSocket() {
		return (_socket instanceof VirtualSocket) ? null : _socket;
	}

	public VirtualSocket getVirtualSocket() {
		return (_socket instanceof VirtualSocket) ? (VirtualSocket)_socket : null;
	}
}
