/*
 * Wraps an established BouncyCastle DTLS transport and exposes only close, which shuts the session
 * down.
 */
package fm.icelink;

import java.io.IOException;

public class DTLSTransport
{
	private org.bouncycastle.tls.DTLSTransport _transport;

	public DTLSTransport(org.bouncycastle.tls.DTLSTransport transport) {
		_transport = transport;
	}

	public void close() throws IOException {
		_transport.close();
	}
}
