package fm.icelink;

import org.bouncycastle.tls.TlsFatalAlert;

// bctls sends it as a fatal alert.
public class TLSFatalAlert extends TlsFatalAlert
{
	public TLSFatalAlert(int description) {
		super((short)description);
	}
}
