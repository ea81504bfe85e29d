/*
 * Builds and parses STUN and TURN messages as a type, a 16-byte block of magic cookie and
 * transaction id, and attributes kept in insertion order. getBytes writes the 20-byte header with
 * the body length and then each attribute padded to four bytes. parse checks the header and the
 * exact length and reads the attributes back. getAddress and setAddress convert XOR-mapped address
 * attributes, masking them with the same 16 header bytes.
 */
package fm.icelink;

import fm.LockedRandomizer;
import java.io.*;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.*;

// RFC 5389 and RFC 5766.
public class STUNMessage
{
	public static final int BindingRequest = 0x0001, AllocateRequest = 0x0003, CreatePermissionRequest = 0x0008, SendIndication = 0x0016, DataIndication = 0x0017;

	public static final int XorPeerAddress = 0x0012, Data = 0x0013, XorRelayedAddress = 0x0016, RequestedTransport = 0x0019;

	private int _type;

	// The magic cookie and the transaction id.
	private ByteBuffer _header = ByteBuffer.allocate(16).putInt(0x2112A442);

	private Map<Integer, byte[]> _attributes = new LinkedHashMap<>();

	/**
	 * Each new message gets a random 12-byte transaction id.
	 */
	public STUNMessage(int type) {
		_type = type;
		byte[] transactionId = new byte[12];
		LockedRandomizer.nextBytes(transactionId);
		_header.put(transactionId);
	}

	public int getType() {
		return _type;
	}

	public byte[] getAttribute(int type) {
		return _attributes.get(type);
	}

	public void setAttribute(int type, byte[] value) {
		_attributes.put(type, value);
	}

	/**
	 * The value holds two bytes before the port, then the port, then the address. If the attribute
	 * is absent, the clone in xor fails with a NullPointerException.
	 */
	public TransportAddress getAddress(int type) throws IOException {
		byte[] value = xor(getAttribute(type));
		return new TransportAddress(InetAddress.getByAddress(Arrays.copyOfRange(value, 4, value.length)).getHostAddress(), ByteBuffer.wrap(value).getShort(2) & 0xFFFF);
	}

	public void setAddress(int type, TransportAddress address) throws IOException {
		byte[] ip = InetAddress.getByName(address.getIPAddress()).getAddress();
		// Family 1 is used for a 4-byte IPv4 address, and 2 for any other length.
		setAttribute(type, xor(ByteBuffer.allocate(4 + ip.length).putShort((short)(ip.length == 4 ? 1 : 2)).putShort((short)address.getPort()).put(ip).array()));
	}

	/**
	 * Bytes 2 and 3 (the port) are XORed with the first two cookie bytes. Bytes from 4 onward are
	 * XORed with the header from its start, so an IPv6 address also takes in the transaction id.
	 * Because XOR undoes itself, the same method both masks and unmasks.
	 */
	private byte[] xor(byte[] value) {
		byte[] result = value.clone();
		for (int i = 2; i < value.length; i++) {
			result[i] ^= _header.get(i < 4 ? i - 2 : i - 4);
		}
		return result;
	}

	public byte[] getBytes() {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		for (Map.Entry<Integer, byte[]> attribute : _attributes.entrySet()) {
			byte[] value = attribute.getValue();
			// A 5-byte value fills an 8-byte slot after its 4-byte header, 12 bytes in all. The
			// length field still records 5.
			stream.writeBytes(ByteBuffer.allocate(4 + (value.length + 3) / 4 * 4).putShort((short)(int)attribute.getKey()).putShort((short)value.length).put(value).array());
		}
		// The length field counts only the attributes and leaves out the 20-byte header.
		return ByteBuffer.allocate(20 + stream.size()).putShort((short)_type).putShort((short)stream.size()).put(_header.array()).put(stream.toByteArray()).array();
	}

	public static STUNMessage parse(byte[] data) {
		ByteBuffer buffer = ByteBuffer.wrap(data);
		// Clear top two bits set STUN apart from RTP and RTCP, whose first byte has 0x80 set. The
		// declared length must match the data exactly.
		if (data.length < 20 || (data[0] & 0xC0) != 0 || buffer.getInt(4) != 0x2112A442 || buffer.getShort(2) != data.length - 20) {
			return null;
		}
		// The constructor makes a random transaction id, which the next line replaces with the
		// received one.
		STUNMessage message = new STUNMessage(buffer.getShort(0));
		// Copies the cookie and transaction id from bytes 4 to 19.
		message._header.put(0, data, 4, 16);
		buffer.position(20);
		// Fewer than four trailing bytes are ignored.
		while (buffer.remaining() >= 4) {
			int type = buffer.getShort() & 0xFFFF;
			byte[] value = new byte[buffer.getShort() & 0xFFFF];
			if (value.length > buffer.remaining()) { return null; }
			buffer.get(value);
			// Skips the padding up to the next multiple of four, so a 5-byte value skips 3. The
			// skip is clamped at the end of the data, so the last attribute may have no padding.
			buffer.position(Math.min(buffer.limit(), buffer.position() + (4 - value.length % 4) % 4));
			// If an attribute type repeats, the first value is kept.
			message._attributes.putIfAbsent(type, value);
		}
		return message;
	}
}
