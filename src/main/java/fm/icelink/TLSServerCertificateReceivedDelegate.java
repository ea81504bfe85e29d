/*
 * Callback for a server certificate. invoke may throw TLSFatalAlert, and the owner argument is not
 * stored.
 */
package fm.icelink;

public abstract class TLSServerCertificateReceivedDelegate
{
	public TLSServerCertificateReceivedDelegate(Object owner) { }

	public abstract void invoke(TLSServerCertificateReceivedArgs args) throws TLSFatalAlert;
}
