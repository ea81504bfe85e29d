/*
 * Wraps DER bytes and returns their SHA-256 or SHA-1 digest as lowercase hex with no separators. A
 * SHA-256 fingerprint is 64 characters long.
 */
package fm.icelink;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class X509Certificate
{
	private byte[] _der;

	public X509Certificate(byte[] der) {
		_der = der;
	}

	public String getSha256FingerprintString() {
		return getFingerprintString("SHA-256");
	}

	public String getSha1FingerprintString() {
		return getFingerprintString("SHA-1");
	}

	private String getFingerprintString(String algorithm) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(_der));
		}
		catch (NoSuchAlgorithmException ex) {
			// Every Java platform must provide SHA-1 and SHA-256, so this checked exception
			// becomes an unchecked one.
			throw new IllegalStateException(ex);
		}
	}
}
