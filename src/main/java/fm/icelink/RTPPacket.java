/*
 * Holds the fixed RTP header fields and the payload. parse fills them from a datagram, and
 * getBytes writes them back. The CSRC list and any header extension are kept as opaque bytes
 * together with their flag bits, so a parsed packet is written back with them unchanged. A new
 * packet has empty arrays and zero fields, so its getBytes gives just a 12-byte header.
 */
package fm.icelink;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class RTPPacket
{
	private boolean _marker;

	private int _payloadType;

	private int _sequenceNumber;

	private long _timestamp;

	private long _synchronizationSource;

	private byte[] _payload = new byte[0];

	// Padding, extension and CSRC count bits.
	private int _headerFlags;

	private byte[] _csrcsAndExtension = new byte[0];

	public boolean getMarker() {
		return _marker;
	}

	public int getPayloadType() {
		return _payloadType;
	}

	public int getSequenceNumber() {
		return _sequenceNumber;
	}

	public void setSequenceNumber(int value) {
		_sequenceNumber = value;
	}

	public long getTimestamp() {
		return _timestamp;
	}

	public void setTimestamp(long value) {
		_timestamp = value;
	}

	public long getSynchronizationSource() {
		return _synchronizationSource;
	}

	public void setSynchronizationSource(long value) {
		_synchronizationSource = value;
	}

	public byte[] getPayload() {
		return _payload;
	}

	public void setPayload(byte[] value) {
		_payload = value;
	}

	public byte[] getBytes() {
		// 0x80 forces version 2. The int casts keep only the low 32 bits of the timestamp and the
		// synchronization source.
		return ByteBuffer.allocate(12 + _csrcsAndExtension.length + _payload.length).put((byte)(0x80 | _headerFlags)).put((byte)((_marker ? 0x80 : 0) | _payloadType))
			.putShort((short)_sequenceNumber).putInt((int)_timestamp).putInt((int)_synchronizationSource).put(_csrcsAndExtension).put(_payload).array();
	}

	public static RTPPacket parse(byte[] data) {
		// Returns null when the data is shorter than a fixed header or is not version 2.
		if (data.length < 12 || (data[0] & 0xC0) != 0x80) { return null; }
		ByteBuffer buffer = ByteBuffer.wrap(data);
		// The low four bits are the CSRC count, so two CSRCs give 12 + 8 = 20.
		int headerLength = 12 + 4 * (data[0] & 0x0F);
		if ((data[0] & 0x10) != 0) {
			// The four-byte extension header must be present before its length can be read.
			if (data.length < headerLength + 4) { return null; }
			// The extension length counts words after its own four-byte header, so a length of 1
			// with no CSRCs gives 12 + 4 + 4 = 20.
			headerLength += 4 + 4 * (buffer.getShort(headerLength + 2) & 0xFFFF);
		}
		if (data.length < headerLength) { return null; }
		RTPPacket packet = new RTPPacket();
		packet._headerFlags = data[0] & 0x3F;
		packet._marker = (data[1] & 0x80) != 0;
		packet._payloadType = data[1] & 0x7F;
		packet._sequenceNumber = buffer.getShort(2) & 0xFFFF;
		// The mask keeps the timestamp unsigned inside a long.
		packet._timestamp = buffer.getInt(4) & 0xFFFFFFFFL;
		packet._synchronizationSource = buffer.getInt(8) & 0xFFFFFFFFL;
		packet._csrcsAndExtension = Arrays.copyOfRange(data, 12, headerLength);
		packet._payload = Arrays.copyOfRange(data, headerLength, data.length);
		return packet;
	}
}
