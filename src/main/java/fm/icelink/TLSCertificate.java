/*
 * Converts each entry of a bctls certificate chain, in order, into an X509Certificate built from
 * that entry's DER encoding; getEncoded may throw IOException.
 */
package fm.icelink;

public class TLSCertificate
{
	private X509Certificate[] _certificates;

	public TLSCertificate(org.bouncycastle.tls.Certificate certificate) throws java.io.IOException {
		_certificates = new X509Certificate[certificate.getLength()];
		for (int i = 0; i < _certificates.length; i++) {
			_certificates[i] = new X509Certificate(certificate.getCertificateAt(i).getEncoded());
		}
	}

	public X509Certificate[] getCertificates() {
		return _certificates;
	}
}
