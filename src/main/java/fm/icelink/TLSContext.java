/*
 * Keeps the connection's security parameters and a master secret adopted into its crypto, so
 * keying material can be exported later. exportKeyingMaterial runs the TLS PRF over the label and
 * the exporter seed and returns the requested number of bytes.
 */
package fm.icelink;

import org.bouncycastle.tls.*;
import org.bouncycastle.tls.crypto.TlsSecret;

// Made when the handshake completes, before bctls clears its master secret.
public class TLSContext
{
	private SecurityParameters _securityParameters;

	private TlsSecret _masterSecret;

	public TLSContext(TlsContext context) {
		_securityParameters = context.getSecurityParametersConnection();
		_masterSecret = context.getCrypto().adoptSecret(_securityParameters.getMasterSecret());
	}

	public byte[] exportKeyingMaterial(String label, int length) {
		// A null context value builds the exporter seed without any context.
		return TlsUtils.PRF(_securityParameters, _masterSecret, label, TlsUtils.calculateExporterSeed(_securityParameters, null), length).extract();
	}
}
