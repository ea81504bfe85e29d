/*
 * Tests ICEComponent sending and receiving on real and virtual sockets. The cases are a host pair
 * on loopback UDP, a relayed candidate through a locally started coturn turnserver, dead-component
 * detection after keep-alives stop, and VirtualSocket peers running DTLS without roles and
 * closing. datagram addresses loopback, and request resends a STUN request until the server
 * answers.
 */
package fm.icelink;

import static fm.icelink.Example.*;
import static org.junit.Assert.*;
import fm.CallbackState;
import java.net.*;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import org.junit.Test;

public class TransportTest
{
	/**
	 * A bare 12-byte RTP header with an empty payload.
	 */
	static final byte[] Rtp = new RTPPacket().getBytes();

	static DatagramPacket datagram(byte[] data, int port) {
		return new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port);
	}

	@Test
	public void hostPairSendsAndDispatchesWhatArrives() throws Exception {
		DatagramSocket remote = udpSocket();
		DatagramPacket packet = new DatagramPacket(new byte[12], 12);
		Peer peer = new Peer(1, udpSocket());
		// Before connect there is no active pair, so sendRaw returns -1.
		assertEquals(-1, peer.component.sendRaw(Rtp));
		peer.connect(remote(remote.getLocalPort()));
		// Once connected, sendRaw returns the number of bytes sent.
		assertEquals(12, peer.component.sendRaw(Rtp));
		remote.receive(packet);
		// The receive buffer is exactly 12 bytes, so the whole array is compared.
		assertArrayEquals(Rtp, packet.getData());
		// A Null encryptor lets the component take the unprotected RTP sent below.
		peer.component.setEncryptor(new Encryptor(EncryptionMode.Null, null, null, null, null));
		// An incoming binding request reaches the queue as a STUNMessage.
		remote.send(datagram(new STUNMessage(STUNMessage.BindingRequest).getBytes(), peer.candidate.getPort()));
		assertTrue(peer.next() instanceof STUNMessage);
		remote.send(datagram(Rtp, peer.candidate.getPort()));
		assertTrue(peer.next() instanceof RTPPacket);
		peer.candidate.getSocket().close();
		// Once the socket is closed, sendRaw throws with the message "Socket closed.".
		assertEquals("Socket closed.", assertThrows(Exception.class, () -> peer.component.sendRaw(Rtp)).getMessage());
		peer.component.close("test", null);
		// After the component closes, sendRaw returns -1 again instead of throwing.
		assertEquals(-1, peer.component.sendRaw(Rtp));
	}

	static STUNMessage request(DatagramSocket socket, STUNMessage request, int port) throws Exception {
		DatagramPacket packet = new DatagramPacket(new byte[99], 99);
		// Makes up to 20 tries, each bounded by the caller's 500 ms timeout.
		for (int i = 0; i < 20; i++) {
			socket.send(datagram(request.getBytes(), port));
			try {
				socket.receive(packet);
				// Trims the data to the received length before parsing.
				return STUNMessage.parse(Arrays.copyOf(packet.getData(), packet.getLength()));
			}
			catch (SocketTimeoutException ex) { }
		}
		throw new AssertionError("No answer from turnserver: is coturn installed?");
	}

	// Allocate and CreatePermission as the gatherer would.
	@Test
	public void relayedCandidateSendsAndReceivesThroughTurnServer() throws Exception {
		// The unused socket only reserves a free port, which is freed for the turnserver to listen
		// on.
		DatagramSocket socket = udpSocket(), remote = udpSocket(), unused = udpSocket();
		TransportAddress server = new TransportAddress("127.0.0.1", unused.getLocalPort());
		unused.close();
		Process turnServer = new ProcessBuilder(("turnserver -n --no-auth --listening-ip=127.0.0.1 --relay-ip=127.0.0.1 --allow-loopback-peers --no-cli --no-tls --no-dtls --no-stdout-log --listening-port="
			+ server.getPort()).split(" ")).start();
		try {
			socket.setSoTimeout(500);
			STUNMessage allocate = new STUNMessage(STUNMessage.AllocateRequest);
			// The first byte, 17, is the UDP protocol number asked for in REQUESTED-TRANSPORT.
			allocate.setAttribute(STUNMessage.RequestedTransport, new byte[] { 17, 0, 0, 0 });
			TransportAddress relayedAddress = request(socket, allocate, server.getPort()).getAddress(STUNMessage.XorRelayedAddress);
			STUNMessage permission = new STUNMessage(STUNMessage.CreatePermissionRequest);
			// A permission for the remote's address lets the server forward that address's data to
			// the allocation.
			permission.setAddress(STUNMessage.XorPeerAddress, new TransportAddress("127.0.0.1", remote.getLocalPort()));
			request(socket, permission, server.getPort());
			// Clears the 500 ms timeout used by the requests above before the peer takes over the
			// socket.
			socket.setSoTimeout(0);
			Peer peer = new Peer(1, socket);
			peer.component.removeCandidate(peer.candidate);
			// The relayed candidate uses the host candidate as its base and sends through the
			// server.
			ICECandidate relayed = new ICEUdpRelayedCandidate(peer.candidate, relayedAddress, server, 1);
			peer.component.addCandidate(relayed, peer.role);
			peer.connect(remote(remote.getLocalPort()));
			peer.component.sendRaw(Rtp);
			DatagramPacket packet = new DatagramPacket(new byte[12], 12);
			remote.receive(packet);
			assertArrayEquals(Rtp, packet.getData());
			// The remote sees the datagram coming from the relayed port, not from the host socket.
			assertEquals(relayedAddress.getPort(), packet.getPort());
			peer.component.setEncryptor(new Encryptor(EncryptionMode.Null, null, null, null, null));
			// Data sent to the relayed port is forwarded by the server to the peer's socket.
			remote.send(datagram(Rtp, relayed.getPort()));
			assertTrue(peer.next() instanceof RTPPacket);
		}
		finally {
			// Stops the turnserver even when an assertion fails.
			turnServer.destroy();
		}
	}

	@Test
	public void deadComponentIsRaisedAfter15SecondsWithoutKeepAlives() throws Exception {
		Peer[] peers = connectedPeers(udpSocket(), udpSocket());
		// Only peer 1 sends keep-alives, so only peer 0 hears anything during the sleep.
		peers[1].component.getNominatedCandidatePairs()[0].startKeepAlive();
		// 16 seconds is longer than the 15-second limit in the test's name.
		Thread.sleep(16000);
		assertTrue(peers[0].component.raiseSendData());
		// Peer 0 has received a keep-alive STUN message and no dead-component event, whose state
		// is the stream.
		assertTrue(peers[0].next() instanceof STUNMessage && !peers[0].received.contains(peers[0].stream));
		assertFalse(peers[1].component.raiseSendResponse());
		// Peer 1 heard nothing, so its queue holds the stream from the dead-component event.
		assertTrue(peers[1].received.contains(peers[1].stream));
	}

	@Test
	public void virtualSocketPeersWithoutDtlsRolesExchangeMediaAndCloseOnce() throws Exception {
		Peer[] peers = connectedPeers(new VirtualSocket(new TransportAddress("127.0.0.1", 1)), new VirtualSocket(new TransportAddress("127.0.0.1", 2)));
		// Null roles still let both handshakes finish.
		assertArrayEquals(DtlsTest.Finished, startDtls(peers, null, null));
		assertArrayEquals(peers[0].sendRTP(1).getPayload(), ((RTPPacket)peers[1].next()).getPayload());
		peers[0].component.getNominatedCandidatePairs()[0].startKeepAlive();
		CountDownLatch closed = new CountDownLatch(3);
		peers[0].component.close("test", new CallbackState(countDown(closed), null));
		// The count drops by one, so the callback ran once, before close returned.
		assertEquals(2, closed.getCount());
		assertTrue(peers[0].candidate.getVirtualSocket().isClosed());
		// Peer 3 has no pair, yet its close still calls back and closes its UDP socket.
		Peer unconnected = new Peer(3, udpSocket());
		unconnected.component.close("test", new CallbackState(countDown(closed), null));
		assertEquals(1, closed.getCount());
		assertTrue(unconnected.candidate.getSocket().isClosed());
	}
}
