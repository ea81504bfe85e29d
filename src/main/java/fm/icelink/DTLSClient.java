/*
 * Client side of a DTLS 1.2 handshake run by BouncyCastle. It offers the configured SRTP
 * protection profiles in the use_srtp extension, records the profile the server picks, presents
 * the local certificate when the server asks for one, and passes the server's certificate to
 * registered handlers. After the handshake completes, getContext exposes a TLSContext wrapper for
 * the session. The supported profiles should be set before the handshake starts, because
 * getClientExtensions reads them at that point.
 */
package fm.icelink;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bouncycastle.tls.*;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;

public class DTLSClient extends DefaultTlsClient implements TlsAuthentication
{
	private Certificate _certificate;

	private int[] _supportedSrtpProtectionProfiles;

	private int _selectedSrtpProtectionProfile;

	private TLSContext _context;

	/**
	 * Copy-on-write, so handlers can be added while notifyServerCertificate iterates over a
	 * snapshot.
	 */
	private List<TLSServerCertificateReceivedDelegate> _serverCertificateReceived = new CopyOnWriteArrayList<>();

	public DTLSClient(Certificate certificate) {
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

	/**
	 * The TlsAuthentication callbacks are implemented by this class itself.
	 */
	public DTLSClient getAuthentication() {
		return this;
	}

	public void addServerCertificateReceived(TLSServerCertificateReceivedDelegate handler) {
		_serverCertificateReceived.add(handler);
	}

	@Override
	protected ProtocolVersion[] getSupportedVersions() {
		return ProtocolVersion.DTLSv12.only();
	}

	@Override
	public Hashtable getClientExtensions() throws IOException {
		Hashtable extensions = super.getClientExtensions();
		TlsSRTPUtils.addUseSRTPExtension(extensions, new UseSRTPData(_supportedSrtpProtectionProfiles, TlsUtils.EMPTY_BYTES));
		return extensions;
	}

	@Override
	public void processServerExtensions(Hashtable serverExtensions) throws IOException {
		super.processServerExtensions(serverExtensions);
		UseSRTPData srtpData = TlsSRTPUtils.getUseSRTPExtension(serverExtensions);
		// Takes the first profile the server lists, or 0 when the server left out use_srtp, so 0
		// means no profile was selected.
		_selectedSrtpProtectionProfile = (srtpData == null) ? 0 : srtpData.getProtectionProfiles()[0];
	}

	public void notifyServerCertificate(TlsServerCertificate serverCertificate) throws IOException {
		// Handlers run synchronously on the handshake thread in registration order, and an
		// exception thrown by one propagates out of the handshake.
		TLSServerCertificateReceivedArgs args = new TLSServerCertificateReceivedArgs(new TLSCertificate(serverCertificate.getCertificate()));
		for (TLSServerCertificateReceivedDelegate handler : _serverCertificateReceived) {
			handler.invoke(args);
		}
	}

	public TlsCredentials getClientCredentials(CertificateRequest certificateRequest) throws IOException {
		// Returns the local certificate whatever the server's request contains.
		return _certificate.getCredentials(context);
	}
}
