/*
 * Protects RTP and RTCP with AES counter-mode encryption and truncated HMAC-SHA1 tags, keeping
 * separate keys and counters for each direction. The constructor derives six session keys per
 * direction from a master key and salt. encryptRTP and encryptRTCP then use the sending context,
 * and decryptRTP and decryptRTCP use the receiving one. All four methods are synchronized because
 * they read and advance the shared counters. In Null mode no contexts exist, and packets pass
 * through unprotected.
 */
package fm.icelink;

import fm.BitAssistant;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import javax.crypto.*;
import javax.crypto.spec.*;

// SRTP and SRTCP (RFC 3711); SRTCP tags are 80 bits (RFC 5764 4.1.2).
public class Encryptor
{
	/**
	 * RTP tag length in bytes: 4 for the Weak modes and 10 otherwise. RTCP always uses 10.
	 */
	private int _tagLength;

	/**
	 * False for NullStrong and NullWeak, which authenticate packets without encrypting them.
	 */
	private boolean _encrypts;

	private Context _encryption;

	private Context _decryption;

	// One direction: keys by label, and counters.
	private static class Context
	{
		/**
		 * Indexed by RFC 3711 label: 0 is the RTP cipher key, 1 the RTP auth key, 2 the RTP salt,
		 * and 3 to 5 are the same for RTCP. Their sizes are 16, 20 and 14 bytes.
		 */
		byte[][] keys = new byte[6][];

		/**
		 * Counts how many times the 16-bit sequence number has wrapped.
		 */
		long rolloverCounter;

		/**
		 * Stays -1 until a packet is seen, so the first packet never triggers a rollover.
		 */
		int lastSequenceNumber = -1;

		/**
		 * Next SRTCP index to send; only the sending context uses it.
		 */
		long rtcpIndex;

		Context(byte[] masterKey, byte[] masterSalt) throws Exception {
			for (int label = 0; label < 6; label++) {
				// XORing the label into byte 7 gives RFC 3711's x, which is the label shifted left
				// 48 bits and XORed with the salt, with a zero index. The salt is padded to 16
				// bytes to form the counter block.
				byte[] iv = Arrays.copyOf(masterSalt, 16);
				iv[7] ^= label;
				keys[label] = new byte[label % 3 == 0 ? 16 : (label % 3 == 1 ? 20 : 14)];
				// The key array starts as all zeros, so encrypting it in place leaves exactly the
				// AES-CTR keystream, which is the derived key.
				transform(masterKey, iv, keys[label], 0);
			}
		}
	}

	public Encryptor(EncryptionMode mode, byte[] encryptionKey, byte[] encryptionSalt, byte[] decryptionKey, byte[] decryptionSalt) throws Exception {
		_tagLength = (mode == EncryptionMode.Aes128Weak || mode == EncryptionMode.NullWeak) ? 4 : 10;
		_encrypts = (mode == EncryptionMode.Default || mode == EncryptionMode.Aes128Weak);
		if (mode != EncryptionMode.Null) {
			_encryption = new Context(encryptionKey, encryptionSalt);
			_decryption = new Context(decryptionKey, decryptionSalt);
		}
	}

	public synchronized byte[] encryptRTP(RTPPacket packet) throws Exception {
		byte[] data = packet.getBytes();
		if (_encryption == null) { return data; }
		int sequenceNumber = packet.getSequenceNumber();
		// Detects a wrap from a large jump downward. For example, last 65535 followed by 0 gives
		// 65535 > 32768, so the rollover counter becomes 1. Small reorderings do not count as a
		// wrap.
		if (_encryption.lastSequenceNumber > sequenceNumber + 32768) {
			_encryption.rolloverCounter++;
		}
		_encryption.lastSequenceNumber = sequenceNumber;
		long rolloverCounter = _encryption.rolloverCounter;
		if (_encrypts) {
			// Encrypts in place after the header, whose length is the total length minus the
			// payload length. The 48-bit index is the rollover counter followed by the sequence
			// number, so counter 1 and sequence 5 give 65541.
			crypt(_encryption.keys, 0, packet.getSynchronizationSource(), (rolloverCounter << 16) | sequenceNumber, data, data.length - packet.getPayload().length);
		}
		// The tag is an HMAC over the packet plus the 4-byte rollover counter, appended after the
		// packet (encrypted or not).
		return concat(data, authenticate(_encryption.keys[1], data, int32(rolloverCounter), _tagLength));
	}

	public synchronized RTPPacket decryptRTP(byte[] data) throws Exception {
		if (data.length < 2 || isRTCP(data)) { return null; }
		if (_encryption == null) { return RTPPacket.parse(data); }
		// Strips the trailing tag; Math.max stops a packet shorter than the tag from producing a
		// negative length.
		byte[] authenticated = Arrays.copyOf(data, Math.max(0, data.length - _tagLength));
		RTPPacket packet = RTPPacket.parse(authenticated);
		if (packet == null) { return null; }
		// RFC 3711 3.3.1
		int sequenceNumber = packet.getSequenceNumber();
		int lastSequenceNumber = _decryption.lastSequenceNumber;
		long rolloverCounter = _decryption.rolloverCounter;
		// Guesses the sender's counter from the gap. After last 100, sequence 65530 is a late
		// packet from before the wrap, so the counter drops by 1. After last 65500, sequence 10 is
		// past a wrap, so the counter rises by 1.
		if (lastSequenceNumber >= 0 && lastSequenceNumber < 32768 && sequenceNumber - lastSequenceNumber > 32768) {
			rolloverCounter--;
		}
		else if (lastSequenceNumber >= 32768 && lastSequenceNumber - 32768 > sequenceNumber) {
			rolloverCounter++;
		}
		// Authentication comes before any state change, so a forged or corrupt packet throws
		// without moving the counters.
		verify(authenticate(_decryption.keys[1], authenticated, int32(rolloverCounter), _tagLength), data);
		// Only a newer index advances the stored state; late packets are accepted but leave the
		// state alone.
		if (rolloverCounter > _decryption.rolloverCounter || (rolloverCounter == _decryption.rolloverCounter && sequenceNumber > lastSequenceNumber)) {
			_decryption.rolloverCounter = rolloverCounter;
			_decryption.lastSequenceNumber = sequenceNumber;
		}
		if (_encrypts) {
			// Decrypts the array that getPayload returns, from its first byte, using the guessed
			// counter.
			crypt(_decryption.keys, 0, packet.getSynchronizationSource(), (rolloverCounter << 16) | sequenceNumber, packet.getPayload(), 0);
		}
		return packet;
	}

	public synchronized byte[] encryptRTCP(RTCPPacket[] packets) throws Exception {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		for (RTCPPacket packet : packets) {
			stream.writeBytes(packet.getBytes());
		}
		byte[] data = stream.toByteArray();
		if (_encryption == null) { return data; }
		// Post-increment means the first packet uses index 0. The mask keeps 31 bits and leaves
		// the top bit free for the encryption flag.
		long index = _encryption.rtcpIndex++ & 0x7FFFFFFFL;
		if (_encrypts) {
			// The sender SSRC is read from bytes 4–7 of the first packet, and encryption starts at
			// byte 8, so that packet's first eight bytes stay in the clear.
			crypt(_encryption.keys, 3, BitAssistant.toLongFromIntegerNetwork(data, 4), index, data, 8);
		}
		// The trailer word has its top bit set when the data is encrypted and holds the index in
		// its low 31 bits; index 5 encrypted gives 80 00 00 05.
		data = concat(data, int32((_encrypts ? 0x80000000L : 0) | index));
		// RTCP tags cover the packets and the trailer, with no rollover suffix.
		return concat(data, authenticate(_encryption.keys[4], data, new byte[0], 10));
	}

	public synchronized RTCPPacket[] decryptRTCP(byte[] data) throws Exception {
		if (data.length < 2 || !isRTCP(data)) { return null; }
		if (_encryption == null) { return RTCPPacket.parse(data); }
		// Input shorter than a header, a trailer and a tag together yields an empty array rather
		// than null.
		if (data.length < 8 + 4 + 10) { return new RTCPPacket[0]; }
		byte[] authenticated = Arrays.copyOf(data, data.length - 10);
		// The tag is verified before the trailer is read, so only authenticated bytes decide
		// whether to decrypt.
		verify(authenticate(_decryption.keys[4], authenticated, new byte[0], 10), data);
		long index = BitAssistant.toLongFromIntegerNetwork(authenticated, authenticated.length - 4);
		byte[] packets = Arrays.copyOf(authenticated, authenticated.length - 4);
		// Decrypts only when the sender set the flag, whatever this side's mode is.
		if (index >= 0x80000000L) {
			crypt(_decryption.keys, 3, BitAssistant.toLongFromIntegerNetwork(packets, 4), index & 0x7FFFFFFFL, packets, 8);
		}
		return RTCPPacket.parse(packets);
	}

	// RFC 5761: payload types 192-223 are RTCP.
	private static boolean isRTCP(byte[] data) {
		return (data[1] & 0xFF) >= 192 && (data[1] & 0xFF) <= 223;
	}

	/**
	 * Runs AES-CTR from offset to the end of data and writes the result back into the same array;
	 * encrypting and decrypting are the same operation.
	 */
	private static void transform(byte[] key, byte[] iv, byte[] data, int offset) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		cipher.doFinal(data, offset, data.length - offset, data, offset);
	}

	// RFC 3711 4.1.1
	private static void crypt(byte[][] keys, int label, long synchronizationSource, long index, byte[] data, int offset) throws Exception {
		// Counter block: the SSRC goes in bytes 4–7 and the 48-bit index in bytes 8–13, and the
		// whole block is then XORed with the 14-byte session salt. The last two bytes stay zero as
		// the block counter.
		byte[] iv = ByteBuffer.allocate(16).putInt(4, (int)synchronizationSource).putLong(8, index << 16).array();
		for (int i = 0; i < 14; i++) {
			iv[i] ^= keys[label + 2][i];
		}
		transform(keys[label], iv, data, offset);
	}

	private static byte[] authenticate(byte[] key, byte[] data, byte[] suffix, int tagLength) throws Exception {
		// HMAC-SHA1 over data and then suffix, cut down to the first tagLength bytes.
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key, "HmacSHA1"));
		mac.update(data);
		return Arrays.copyOf(mac.doFinal(suffix), tagLength);
	}

	private static void verify(byte[] tag, byte[] data) throws Exception {
		// Compares the tag with the tail of data of the same length, using MessageDigest.isEqual.
		if (!MessageDigest.isEqual(tag, Arrays.copyOfRange(data, data.length - tag.length, data.length))) {
			throw new Exception("Authentication tag mismatch.");
		}
	}

	private static byte[] int32(long value) {
		// Big-endian low 32 bits of value; 1 gives 00 00 00 01.
		return ByteBuffer.allocate(4).putInt((int)value).array();
	}

	private static byte[] concat(byte[] first, byte[] second) {
		return ByteBuffer.allocate(first.length + second.length).put(first).put(second).array();
	}
}
