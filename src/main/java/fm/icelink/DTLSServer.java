/*
 * Server side of a DTLS 1.2 handshake. It picks an SRTP protection profile from those the client
 * offers, echoes that profile in use_srtp, asks the client for an ECDSA certificate and passes it
 * to registered handlers, and signs with the local certificate under a single ECDHE-ECDSA
 * AES-128-GCM suite. The handshake calls processClientExtensions before getServerExtensions, so
 * the profile chosen in the first call is the one echoed by the second. After completion,
 * getContext wraps the session.
 */
package fm.icelink;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bouncycastle.tls.*;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;

public class DTLSServer extends DefaultTlsServer
{
	private Certificate _certificate;

	private int[] _supportedSrtpProtectionProfiles;

	private int _selectedSrtpProtectionProfile;

	private TLSContext _context;

	/**
	 * Copy-on-write, so handlers can be added while notifyClientCertificate iterates over a
	 * snapshot.
	 */
	private List<TLSClientCertificateReceivedDelegate> _clientCertificateReceived = new CopyOnWriteArrayList<>();

	public DTLSServer(Certificate certificate) {
		super(new BcTlsCrypto(new SecureRandom()));
		_certificate = certificate;
	}

	public void setSupportedSrtpProtectionProfiles(int[] value) {
		_supportedSrtpProtectionProfiles = value;
	}

	public int getSelectedSrtpProtectionProfile() {
		return _selectedSrtpProtectionProfile;
	}

	public TLSContext getContext() {
		return _context;
	}

	@Override
	public void notifyHandshakeComplete() throws IOException {
		super.notifyHandshakeComplete();
		// The context is captured only after the handshake finishes, so getContext returns null
		// until then.
		_context = new TLSContext(context);
	}

	public void setClosed(boolean value) {
		// Only true cancels the peer; false does nothing, and an IOException from cancel is
		// swallowed.
		try {
			if (value) { cancel(); }
		}
		catch (IOException ex) { }
	}

	public void addClientCertificateReceived(TLSClientCertificateReceivedDelegate handler) {
		_clientCertificateReceived.add(handler);
	}

	@Override
	protected ProtocolVersion[] getSupportedVersions() {
		return ProtocolVersion.DTLSv12.only();
	}

	// For an ECDSA certificate.
	@Override
	protected int[] getSupportedCipherSuites() {
		return new int[] { CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256 };
	}

	@Override
	public void processClientExtensions(Hashtable clientExtensions) throws IOException {
		super.processClientExtensions(clientExtensions);
		UseSRTPData srtpData = TlsSRTPUtils.getUseSRTPExtension(clientExtensions);
		// Reset on every call, so a choice from an earlier handshake on this object does not carry
		// over.
		_selectedSrtpProtectionProfile = 0;
		// Walks the client's offers in the client's order and keeps the first one that also
		// appears in the local list. For example, offered {2, 1} with supported {1, 2} selects 2.
		// No offer, or no overlap, leaves 0.
		for (int offered : (srtpData == null) ? new int[0] : srtpData.getProtectionProfiles()) {
			for (int supported : _supportedSrtpProtectionProfiles) {
				if (_selectedSrtpProtectionProfile == 0 && offered == supported) {
					_selectedSrtpProtectionProfile = offered;
				}
			}
		}
	}

	@Override
	public Hashtable getServerExtensions() throws IOException {
		Hashtable extensions = super.getServerExtensions();
		// Without a match, the use_srtp extension is left out of the reply.
		if (_selectedSrtpProtectionProfile != 0) {
			TlsSRTPUtils.addUseSRTPExtension(extensions, new UseSRTPData(new int[] { _selectedSrtpProtectionProfile }, TlsUtils.EMPTY_BYTES));
		}
		return extensions;
	}

	@Override
	public CertificateRequest getCertificateRequest() {
		// Requests an ECDSA-signing client certificate with the default signature algorithms and
		// no certificate-authority list (null).
		return new CertificateRequest(new short[] { ClientCertificateType.ecdsa_sign }, TlsUtils.getDefaultSupportedSignatureAlgorithms(context), null);
	}

	@Override
	public void notifyClientCertificate(org.bouncycastle.tls.Certificate clientCertificate) throws IOException {
		TLSClientCertificateReceivedArgs args = new TLSClientCertificateReceivedArgs(new TLSCertificate(clientCertificate));
		for (TLSClientCertificateReceivedDelegate handler : _clientCertificateReceived) {
			// Handlers run synchronously in registration order, and an exception thrown by one
			// propagates out of the handshake.
			handler.invoke(args);
		}
	}

	@Override
	protected TlsCredentialedSigner getECDSASignerCredentials() throws IOException {
		// Supplies the local certificate's key and chain for the ECDSA suite chosen above.
		return _certificate.getCredentials(context);
	}
}
