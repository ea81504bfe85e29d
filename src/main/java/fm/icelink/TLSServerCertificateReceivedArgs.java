/*
 * Passes the certificate chain a server presented to a TLSServerCertificateReceivedDelegate.
 */
package fm.icelink;

public class TLSServerCertificateReceivedArgs
{
	private TLSCertificate _certificate;

	public TLSServerCertificateReceivedArgs(TLSCertificate certificate) {
		_certificate = certificate;
	}

	public TLSCertificate getServerCertificate() {
		return _certificate;
	}
}
