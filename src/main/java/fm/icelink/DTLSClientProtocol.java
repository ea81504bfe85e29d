/*
 * Runs the BouncyCastle DTLS client handshake over the given datagram transport, blocking until it
 * finishes, and wraps the resulting session.
 */
package fm.icelink;

import java.io.IOException;

public class DTLSClientProtocol
{
	public DTLSTransport connect(DTLSClient client, DTLSUdpTransport transport) throws IOException {
		return new DTLSTransport(new org.bouncycastle.tls.DTLSClientProtocol().connect(client, transport));
	}
}
