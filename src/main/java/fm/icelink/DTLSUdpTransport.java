/*
 * Adapts packet callbacks to BouncyCastle's DatagramTransport. Incoming datagrams are queued by
 * deliverReceivedPacket and taken out by receive, while send copies the requested slice and hands
 * it to the send delegate. The receive limit is the MTU, and the send limit is the MTU minus 28.
 */
package fm.icelink;

import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.concurrent.*;
import org.bouncycastle.tls.DatagramTransport;

public class DTLSUdpTransport implements DatagramTransport
{
	private int _mtu;

	private DataReceivedDelegate _send;

	private LinkedBlockingQueue<byte[]> _received = new LinkedBlockingQueue<>();

	public DTLSUdpTransport(int mtu, DataReceivedDelegate send) {
		_mtu = mtu;
		_send = send;
	}

	public int getReceiveLimit() {
		return _mtu;
	}

	public int getSendLimit() {
		return _mtu - 28;
	}

	public void deliverReceivedPacket(byte[] data) {
		_received.add(data);
	}

	public int receive(byte[] buffer, int offset, int length, int waitMillis) throws InterruptedIOException {
		try {
			// Waits up to waitMillis for a queued packet; -1 tells the DTLS layer that nothing
			// arrived in time. A packet longer than length is cut short: 1500 bytes into a
			// 1200-byte buffer keeps only the first 1200.
			byte[] packet = _received.poll(waitMillis, TimeUnit.MILLISECONDS);
			if (packet == null) { return -1; }
			length = Math.min(length, packet.length);
			System.arraycopy(packet, 0, buffer, offset, length);
			return length;
		}
		catch (InterruptedException ex) {
			throw new InterruptedIOException();
		}
	}

	public void send(byte[] buffer, int offset, int length) {
		// Copies the slice, so later changes to buffer cannot alter the bytes handed to the
		// delegate.
		_send.invoke(Arrays.copyOfRange(buffer, offset, offset + length));
	}

	public void close() {
		// Discards packets still queued; packets delivered afterwards are still accepted.
		_received.clear();
	}
}
