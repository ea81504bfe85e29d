/*
 * Serves both as a runnable demo and as a fixture for the tests. Each Peer is an ICEComponent with
 * a host candidate on its own socket. connectedPeers points each Peer at the other's candidate as
 * if the checks had succeeded, and expects the other's certificate fingerprint. startDtls starts
 * DTLS on both Peers and waits for their agents to conclude. main prints each side's state, sends
 * RTP and RTCP both ways and closes both components.
 */
package fm.icelink;

import fm.CallbackState;
import java.net.*;
import java.util.Arrays;
import java.util.concurrent.*;

// Two components on UDP sockets of this machine; the few lines of an ICE agent are played here.
public class Example
{
	static class Peer
	{
		ICEMediaStream stream = new ICEMediaStream(new ICEAgent(), "audio");
		/**
		 * Holds the state of every callback (RTP packet, RTCP array, peer request, dead component)
		 * in the order they arrive.
		 */
		LinkedBlockingQueue<Object> received = new LinkedBlockingQueue<>();
		/**
		 * Released when the agent raises its processing-concluded event.
		 */
		CountDownLatch concluded = new CountDownLatch(1);
		ICEAgentRole role;
		ICEComponent component;
		Certificate certificate = Certificate.generateCertificate();
		ICEUdpHostCandidate candidate;

		// Odd ids control.
		Peer(int id, DatagramSocket socket) throws Exception {
			role = (id % 2 == 1) ? ICEAgentRole.Controlling : ICEAgentRole.Controlled;
			component = new ICEComponent(id, stream);
			// The priority is 1000 minus the id, so peer 1 gets 999 and peer 2 gets 998.
			candidate = new ICEUdpHostCandidate(socket, 1000 - id, component);
			// The candidate is added before any remote, so the addRemoteCandidate in connect forms
			// the pair.
			component.addCandidate(candidate, role);
			// One callback serves all four events, so next returns whichever arrives first.
			CallbackMethod queue = new CallbackMethod(this) {
				public void invoke(Object state) {
					received.add(state);
				}
			};
			stream.addOnRTPPacket(queue);
			stream.addOnRTCPPackets(queue);
			stream.addOnPeerRequest(queue);
			stream.addOnDeadComponent(queue);
			stream.getAgent().addOnProcessingConcluded(countDown(concluded));
		}

		// As after the checks: the pair valid, nominated and locked.
		void connect(ICECandidate remoteCandidate) {
			component.addRemoteCandidate(remoteCandidate, role);
			// With one local and one remote candidate, index 0 is the only pair.
			ICECandidatePair pair = component.getCheckList().getCandidatePairs()[0];
			pair.setNominated(true);
			component.getValidList().addCandidatePair(pair);
			// Locking keeps this pair active even if a better pair is nominated later.
			component.lockActiveCandidatePair();
		}

		RTPPacket sendRTP(int sequenceNumber) throws Exception {
			RTPPacket packet = new RTPPacket();
			packet.setSequenceNumber(sequenceNumber);
			// The timestamp is 960 per sequence number, so sequence 7 gives 6720.
			packet.setTimestamp(960 * sequenceNumber);
			packet.setSynchronizationSource(component.getSynchronizationSource());
			packet.setPayload(("hello from " + component).getBytes());
			// The component's encryptor must already be set, by DTLS or by a test, before this
			// call.
			component.sendRaw(component.getEncryptor().encryptRTP(packet));
			return packet;
		}

		RTCPPacket[] sendRTCP() throws Exception {
			// A compound report: type 200 with a 24-byte payload, then type 202 with a count of 1
			// and an 8-byte payload.
			RTCPPacket[] packets = { new RTCPPacket(0, 200, new byte[24]), new RTCPPacket(1, 202, new byte[8]) };
			component.sendRaw(component.getEncryptor().encryptRTCP(packets));
			return packets;
		}

		Object next() throws InterruptedException {
			// Returns null after five seconds, so a missing callback shows up as a failed cast or
			// instanceof check in the caller.
			return received.poll(5, TimeUnit.SECONDS);
		}
	}

	static CallbackMethod countDown(CountDownLatch latch) {
		return new CallbackMethod(latch) {
			public void invoke(Object state) {
				latch.countDown();
			}
		};
	}

	static DatagramSocket udpSocket() throws Exception {
		// Port 0 lets the system choose a free port on the loopback address.
		return new DatagramSocket(0, InetAddress.getLoopbackAddress());
	}

	static ICEUdpHostCandidate remote(int port) {
		return new ICEUdpHostCandidate(new TransportAddress("127.0.0.1", port), 1);
	}

	static Peer[] connectedPeers(DatagramSocket socket1, DatagramSocket socket2) throws Exception {
		// Ids 1 and 2 make peer 1 controlling and peer 2 controlled.
		Peer[] peers = { new Peer(1, socket1), new Peer(2, socket2) };
		for (int i = 0; i < 2; i++) {
			Peer other = peers[1 - i];
			peers[i].connect(remote(other.candidate.getPort()));
			peers[i].stream.setDtlsRemoteFingerprintAlgorithm("sha-256");
			// Turns the hex into uppercase pairs split by colons, so "ab12cd" becomes "AB:12:CD".
			// The lookahead leaves out a colon after the last pair.
			peers[i].stream.setDtlsRemoteFingerprint(other.certificate.getX509Certificate().getSha256FingerprintString().toUpperCase().replaceAll("(..)(?!$)", "$1:"));
		}
		return peers;
	}

	static ICEDtlsState[] startDtls(Peer[] peers, EncryptionRole... roles) throws Exception {
		for (int i = 0; i < 2; i++) {
			// The end of copyOfRange is exclusive, so the modes offered are those at ordinals 1 to
			// 4, leaving out the first mode declared.
			peers[i].component.initializeDtls(roles[i], peers[i].role, Arrays.copyOfRange(EncryptionMode.values(), 1, 5), peers[i].certificate);
			peers[i].component.startDtls();
		}
		for (Peer peer : peers) {
			// The wait result is not checked, so a slow handshake shows up only in the states
			// returned.
			peer.concluded.await(20, TimeUnit.SECONDS);
		}
		return new ICEDtlsState[] { peers[0].component.getDtlsState(), peers[1].component.getDtlsState() };
	}

	public static void main(String[] args) throws Exception {
		Peer[] peers = connectedPeers(udpSocket(), udpSocket());
		startDtls(peers, EncryptionRole.Active, EncryptionRole.Passive);
		for (int i = 0; i < 2; i++) {
			Peer peer = peers[i], other = peers[1 - i];
			System.out.println(peer.component + ": pair locked " + peer.component.getActiveCandidatePair() + ", DTLS " + peer.component.getDtlsState() + ", mode " + peer.stream.getDtlsFinalEncryptionModes()[0]);
			peer.sendRTP(1);
			System.out.println(other.component + ": RTP received: " + new String(((RTPPacket)other.next()).getPayload()));
			peer.sendRTCP();
			System.out.println(other.component + ": RTCP received: " + ((RTCPPacket[])other.next()).length + " packets");
		}
		for (Peer peer : peers) {
			CountDownLatch closed = new CountDownLatch(1);
			// Closes with a reason and prints whether the close callback ran within nine seconds.
			peer.component.close("example", new CallbackState(countDown(closed), null));
			System.out.println(peer.component + ": closed " + closed.await(9, TimeUnit.SECONDS));
		}
	}
}
