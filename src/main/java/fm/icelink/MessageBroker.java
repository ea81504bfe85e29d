/*
 * Handles both receiving and sending on one host candidate's UDP socket. Construction starts a
 * daemon thread that copies each datagram and routes it to the component as a STUN request, a DTLS
 * record or RTP/RTCP data. Relayed data indications are unwrapped first, and anything else is
 * dropped. A send goes straight to the remote candidate or, when a relay server address is given,
 * is wrapped in a STUN Send indication addressed to that server.
 */
package fm.icelink;

import fm.Log;
import java.io.*;
import java.net.*;
import java.util.Arrays;

// Reads the socket until it closes; dispatches by first byte (RFC 7983).
public class MessageBroker
{
	private ICEUdpHostCandidate _hostCandidate;

	private DatagramSocket _socket;

	private ICEComponent _component;

	public MessageBroker(ICEUdpHostCandidate hostCandidate, DatagramSocket socket, ICEComponent component) {
		_hostCandidate = hostCandidate;
		_socket = socket;
		_component = component;
		Thread thread = new Thread(this::receive);
		thread.setDaemon(true);
		thread.start();
	}

	public int sendData(byte[] data, ICECandidate remoteCandidate, TransportAddress serverAddress) {
		// The component is notified before every send attempt, including ones that then fail.
		_component.raiseSendData();
		try {
			send(data, remoteCandidate, serverAddress);
			return data.length;
		}
		catch (IOException ex) {
			// A send error on a closed socket returns -1 instead of throwing; on an open socket
			// the error is rethrown unchecked.
			if (_socket.isClosed()) { return -1; }
			throw new UncheckedIOException(ex);
		}
	}

	void send(byte[] data, ICECandidate remoteCandidate, TransportAddress serverAddress) throws IOException {
		TransportAddress address = new TransportAddress(remoteCandidate.getIPAddress(), remoteCandidate.getPort());
		if (serverAddress != null) {
			// A relayed send carries the real peer in XOR-PEER-ADDRESS and the payload in DATA,
			// and goes to the relay server instead of the peer.
			STUNMessage indication = new STUNMessage(STUNMessage.SendIndication);
			indication.setAddress(STUNMessage.XorPeerAddress, address);
			indication.setAttribute(STUNMessage.Data, data);
			data = indication.getBytes();
			address = serverAddress;
		}
		_socket.send(new DatagramPacket(data, data.length, new InetSocketAddress(address.getIPAddress(), address.getPort())));
	}

	private void receive() {
		DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
		while (!_socket.isClosed()) {
			try {
				// One 65536-byte buffer is reused; receive shrinks the packet length to each
				// datagram's size, so the length is restored before every call.
				packet.setLength(65536);
				_socket.receive(packet);
				// Only the received bytes are copied out, because the next receive overwrites the
				// shared buffer.
				dispatch(Arrays.copyOf(packet.getData(), packet.getLength()), new TransportAddress(packet.getAddress().getHostAddress(), packet.getPort()));
			}
			catch (Exception ex) {
				// After close, the blocked receive ends with an exception, which is not logged;
				// the loop condition then exits.
				if (!_socket.isClosed()) {
					Log.warn("Could not receive data.", ex);
				}
			}
		}
	}

	private void dispatch(byte[] data, TransportAddress sender) throws IOException {
		// An empty datagram gets -1, matches no branch and is dropped.
		int first = (data.length == 0) ? -1 : data[0] & 0xFF;
		STUNMessage message = (first >= 0 && first <= 3) ? STUNMessage.parse(data) : null;
		if (message != null && message.getType() == STUNMessage.DataIndication) {
			// Recurses on the relayed payload with the indication's peer address as sender, so
			// relayed traffic is classified the same way as direct traffic.
			dispatch(message.getAttribute(STUNMessage.Data), message.getAddress(STUNMessage.XorPeerAddress));
		}
		else if (message != null && (message.getType() & 0x0110) == 0) {
			// With neither class bit of 0x0110 set, the message is a STUN request. Responses and
			// other indications fall through, and because their first byte is 0–3 they match no
			// later branch and are dropped.
			_component.raiseRequest(message, _hostCandidate, sender);
		}
		else if (first >= 20 && first <= 63) {
			// First bytes 20–63 are treated as DTLS records.
			_component.raiseDtls(data, _hostCandidate, sender);
		}
		else if (first >= 128 && first <= 191) {
			// First bytes 128–191 are treated as RTP or RTCP.
			_component.raiseData(data, _hostCandidate, sender);
		}
	}
}
