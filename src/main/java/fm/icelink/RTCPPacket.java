/*
 * Encodes and decodes RTCP packets as a four-byte header followed by a payload. getBytes writes
 * the version bits with the count, then the packet type, then the payload length in words. parse
 * splits a compound datagram into packets. If any header is short, lacks version 2 or claims more
 * words than remain, parse drops the whole datagram and returns an empty array.
 */
package fm.icelink;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

public class RTCPPacket
{
	private int _count;

	private int _packetType;

	private byte[] _payload;

	// The payload follows the header, in 32-bit words.
	public RTCPPacket(int count, int packetType, byte[] payload) {
		_count = count;
		_packetType = packetType;
		_payload = payload;
	}

	public byte[] getBytes() {
		// The length field is the payload size divided by four, so a 24-byte payload is written as
		// 6.
		return ByteBuffer.allocate(4 + _payload.length).put((byte)(0x80 | _count)).put((byte)_packetType).putShort((short)(_payload.length / 4)).put(_payload).array();
	}

	public static RTCPPacket[] parse(byte[] data) {
		ArrayList<RTCPPacket> packets = new ArrayList<>();
		ByteBuffer buffer = ByteBuffer.wrap(data);
		while (buffer.hasRemaining()) {
			// The absolute get only peeks at the first byte, so the relative reads below still
			// start at the header.
			if (buffer.remaining() < 4 || (buffer.get(buffer.position()) & 0xC0) != 0x80) { return new RTCPPacket[0]; }
			int first = buffer.get() & 0x3F;
			int packetType = buffer.get() & 0xFF;
			// The field counts 32-bit words, so a field of 6 gives 24 payload bytes.
			int length = 4 * (buffer.getShort() & 0xFFFF);
			if (length > buffer.remaining()) { return new RTCPPacket[0]; }
			packets.add(new RTCPPacket(first, packetType, Arrays.copyOfRange(data, buffer.position(), buffer.position() + length)));
			buffer.position(buffer.position() + length);
		}
		return packets.toArray(new RTCPPacket[0]);
	}
}
