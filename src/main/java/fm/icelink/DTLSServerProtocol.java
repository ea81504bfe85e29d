/*
 * Runs the BouncyCastle DTLS server handshake over the given datagram transport, blocking until it
 * finishes, and wraps the resulting session.
 */
package fm.icelink;

import java.io.IOException;

public class DTLSServerProtocol
{
	public DTLSTransport accept(DTLSServer server, DTLSUdpTransport transport) throws IOException {
		return new DTLSTransport(new org.bouncycastle.tls.DTLSServerProtocol().accept(server, transport));
	}
}
