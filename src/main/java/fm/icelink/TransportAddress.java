/*
 * Holds an IP address string and port, unchanged after construction, and renders them as one text
 * value.
 */
package fm.icelink;

public class TransportAddress
{
	private String _ipAddress;

	private int _port;

	public TransportAddress(String ipAddress, int port) {
		_ipAddress = ipAddress;
		_port = port;
	}

	public String getIPAddress() {
		return _ipAddress;
	}

	public int getPort() {
		return _port;
	}

	@Override
	public String toString() {
		return _ipAddress + ":" + _port;
	}
}
