/*
 * Moves datagrams between sockets of the same process through a static map keyed by socket
 * address. send copies the datagram's bytes into the destination socket's queue, marked with the
 * sender's address. It silently drops datagrams with no registered destination. receive blocks on
 * the socket's own queue. close removes the socket from the map and queues an empty packet, which
 * wakes a blocked receive so it throws.
 */
package fm.icelink;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;

// An in-process datagram socket, found by its address.
public class VirtualSocket extends DatagramSocket
{
	private static final Map<InetSocketAddress, VirtualSocket> _sockets = new ConcurrentHashMap<>();

	private InetSocketAddress _address;

	private LinkedBlockingQueue<DatagramPacket> _received = new LinkedBlockingQueue<>();

	private volatile boolean _closed;

	public VirtualSocket(TransportAddress address) throws IOException {
		// A null SocketAddress leaves the underlying socket unbound, so the virtual address does
		// not take a system port.
		super((SocketAddress)null);
		_address = new InetSocketAddress(InetAddress.getByName(address.getIPAddress()), address.getPort());
		// A later socket at the same address replaces this one in the map. close then uses
		// remove(key, value) so it never removes the newer socket.
		_sockets.put(_address, this);
	}

	@Override
	public void send(DatagramPacket packet) throws IOException {
		if (_closed) { throw new SocketException("Socket closed"); }
		VirtualSocket peer = _sockets.get(packet.getSocketAddress());
		if (peer != null) {
			// Copies only the datagram's own slice, so later changes to the sender's buffer do not
			// affect the queued data.
			byte[] data = Arrays.copyOfRange(packet.getData(), packet.getOffset(), packet.getOffset() + packet.getLength());
			peer._received.add(new DatagramPacket(data, data.length, _address));
		}
	}

	@Override
	public void receive(DatagramPacket packet) throws IOException {
		DatagramPacket received;
		try {
			// When the socket is already closed, receive skips take so it does not block.
			received = _closed ? null : _received.take();
		}
		catch (InterruptedException ex) {
			throw new InterruptedIOException();
		}
		if (_closed) {
			throw new SocketException("Socket closed");
		}
		// Data that does not fit after the packet's offset is cut off, as with a system datagram
		// socket.
		int length = Math.min(received.getLength(), packet.getData().length - packet.getOffset());
		System.arraycopy(received.getData(), 0, packet.getData(), packet.getOffset(), length);
		packet.setLength(length);
		// The sender's address is set as the source, so a reply reaches that sender.
		packet.setSocketAddress(received.getSocketAddress());
	}

	@Override
	public void close() {
		_closed = true;
		_sockets.remove(_address, this);
		// The empty packet only wakes a receive that is already waiting.
		_received.add(new DatagramPacket(new byte[0], 0));
		super.close();
	}

	@Override
	public boolean isClosed() {
		return _closed;
	}

	@Override
	public InetAddress getLocalAddress() {
		return _address.getAddress();
	}

	@Override
	public int getLocalPort() {
		return _address.getPort();
	}
}
