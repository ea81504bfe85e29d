/*
 * Passes the certificate chain a client presented to a TLSClientCertificateReceivedDelegate.
 */
package fm.icelink;

public class TLSClientCertificateReceivedArgs
{
	private TLSCertificate _certificate;

	public TLSClientCertificateReceivedArgs(TLSCertificate certificate) {
		_certificate = certificate;
	}

	public TLSCertificate getClientCertificate() {
		return _certificate;
	}
}
