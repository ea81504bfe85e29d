/*
 * Callback for a client certificate. invoke may throw TLSFatalAlert, and the owner argument is not
 * stored.
 */
package fm.icelink;

public abstract class TLSClientCertificateReceivedDelegate
{
	public TLSClientCertificateReceivedDelegate(Object owner) { }

	public abstract void invoke(TLSClientCertificateReceivedArgs args) throws TLSFatalAlert;
}
