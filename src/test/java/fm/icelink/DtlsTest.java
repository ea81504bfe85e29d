/*
 * Runs DTLS between two Example peers on loopback UDP and checks SRTP both ways. It also checks
 * that a tampered packet is dropped and that a wrong fingerprint or an unknown algorithm fails the
 * handshake. Finally it tests every Encryptor mode directly, without a handshake.
 */
package fm.icelink;

import static fm.icelink.Example.*;
import static org.junit.Assert.*;
import java.util.*;
import java.util.logging.Logger;
import org.junit.Test;

public class DtlsTest
{
	static final ICEDtlsState[] Finished = { ICEDtlsState.Finished, ICEDtlsState.Finished };

	@Test
	public void handshakeSetsUpSrtpBothWaysAndDropsTamperedPackets() throws Exception {
		Peer[] peers = connectedPeers(udpSocket(), udpSocket());
		// Peer 0 takes the Active role and peer 1 the Passive role.
		assertArrayEquals(Finished, startDtls(peers, EncryptionRole.Active, EncryptionRole.Passive));
		for (int i = 0; i < 2; i++) {
			Peer sender = peers[i], receiver = peers[1 - i];
			assertArrayEquals(new EncryptionMode[] { EncryptionMode.Default }, sender.stream.getDtlsFinalEncryptionModes());
			RTPPacket sent = sender.sendRTP(7), received = (RTPPacket)receiver.next();
			assertArrayEquals(sent.getPayload(), received.getPayload());
			assertEquals(sent.getTimestamp(), received.getTimestamp());
			assertEquals(7, received.getSequenceNumber());
			// Compares the second packet of the two-packet compound RTCP that was sent and
			// received.
			assertArrayEquals(sender.sendRTCP()[1].getBytes(), ((RTCPPacket[])receiver.next())[1].getBytes());
		}
		List<String> warnings = new ArrayList<>();
		// The filter collects the message of every record logged under fm.icelink. It returns
		// true, so the records are still logged.
		Logger.getLogger("fm.icelink").setFilter(record -> warnings.add(record.getMessage()));
		byte[] tampered = peers[0].component.getEncryptor().encryptRTP(new RTPPacket());
		// Flipping the last byte of the protected packet makes its check fail at the receiver.
		tampered[tampered.length - 1] ^= 1;
		peers[0].component.sendRaw(tampered);
		peers[0].sendRTP(9);
		// The next packet still arrives, so the tampered one was dropped rather than blocking the
		// stream.
		assertEquals(9, ((RTPPacket)peers[1].next()).getSequenceNumber());
		assertTrue(warnings.get(0).startsWith("Could not decrypt data"));
	}

	@Test
	public void wrongFingerprintOrAlgorithmFailsTheHandshake() throws Exception {
		Peer[] peers = connectedPeers(udpSocket(), udpSocket());
		peers[0].stream.setDtlsRemoteFingerprint("AB:CD");
		assertEquals(ICEDtlsState.Failed, startDtls(peers, EncryptionRole.Active, EncryptionRole.Passive)[0]);
		// Even when the handshake fails, peer 0's agent raises its processing-concluded event.
		assertEquals(0, peers[0].concluded.getCount());
		peers = connectedPeers(udpSocket(), udpSocket());
		// An "md5" fingerprint algorithm set on peer 1 makes peer 1's side fail.
		peers[1].stream.setDtlsRemoteFingerprintAlgorithm("md5");
		assertEquals(ICEDtlsState.Failed, startDtls(peers, EncryptionRole.Active, EncryptionRole.Passive)[1]);
	}

	@Test
	public void encryptorModesProtectAsNamedAndFollowRollover() throws Exception {
		byte[] key = new byte[16], salt = new byte[14];
		for (EncryptionMode mode : EncryptionMode.values()) {
			// Sender and receiver share the same keys and salts.
			Encryptor sender = new Encryptor(mode, key, salt, key, salt), receiver = new Encryptor(mode, key, salt, key, salt);
			RTPPacket packet = new RTPPacket();
			packet.setPayload("payload".getBytes());
			// The tag length for each mode is looked up by its ordinal.
			int tagLength = new int[] { 0, 10, 4, 10, 4 }[mode.ordinal()];
			// Going from 65535 to 0 crosses the sequence wrap, so both sides must move to the next
			// rollover count.
			for (int sequenceNumber : new int[] { 65535, 0 }) {
				packet.setSequenceNumber(sequenceNumber);
				byte[] data = sender.encryptRTP(packet);
				// The length is the 12-byte header, plus the 7 bytes of "payload", plus the tag.
				assertEquals(12 + 7 + tagLength, data.length);
				// Only the Default and Aes128Weak modes hide the plaintext.
				assertEquals(mode != EncryptionMode.Default && mode != EncryptionMode.Aes128Weak, new String(data).contains("payload"));
				assertArrayEquals(packet.getPayload(), receiver.decryptRTP(data).getPayload());
			}
			byte[] report = sender.encryptRTCP(new RTCPPacket[] { new RTCPPacket(0, 201, new byte[4]) });
			// The report is a 4-byte RTCP header with a 4-byte payload. Every mode other than Null
			// adds 14 bytes.
			assertEquals(8 + (mode == EncryptionMode.Null ? 0 : 14), report.length);
			assertEquals(1, receiver.decryptRTCP(report).length);
			if (mode != EncryptionMode.Null) {
				report[report.length - 1] ^= 1;
				// A changed RTCP byte makes decryptRTCP throw.
				assertThrows(Exception.class, () -> receiver.decryptRTCP(report));
			}
		}
	}
}
