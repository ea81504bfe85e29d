/*
 * Creates a self-signed ECDSA certificate and turns it into BouncyCastle TLS credentials.
 * generateCertificate makes a fresh P-256 key pair, signs an X.509 certificate with it, and keeps
 * both the DER bytes and the private key. getX509Certificate wraps those bytes, and
 * getCredentials, which DTLSClient and DTLSServer call during the handshake, pairs them with the
 * key as an ECDSA/SHA-256 signer.
 */
package fm.icelink;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.tls.*;
import org.bouncycastle.tls.crypto.*;
import org.bouncycastle.tls.crypto.impl.bc.*;

public class Certificate
{
	private byte[] _der;

	private AsymmetricKeyParameter _privateKey;

	public static Certificate generateCertificate() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(new ECGenParameterSpec("secp256r1"));
		KeyPair keyPair = generator.generateKeyPair();
		X500Name name = new X500Name("CN=icelink");
		long now = System.currentTimeMillis();
		Certificate certificate = new Certificate();
		// Subject and issuer are the same name, which makes the certificate self-signed. The
		// serial number is the creation time in milliseconds, and validity runs from one day
		// before now to 30 days after, so a peer whose clock is up to a day behind still accepts
		// it.
		certificate._der = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 86400000L), new Date(now + 30 * 86400000L), name, keyPair.getPublic())
			.build(new JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.getPrivate())).getEncoded();
		// Re-encodes the JCA private key as a BouncyCastle lightweight key parameter, the form
		// BcDefaultTlsCredentialedSigner takes.
		certificate._privateKey = PrivateKeyFactory.createKey(keyPair.getPrivate().getEncoded());
		return certificate;
	}

	public X509Certificate getX509Certificate() {
		return new X509Certificate(_der);
	}

	TlsCredentialedSigner getCredentials(TlsContext context) throws java.io.IOException {
		// The cast needs the context's crypto to be a BcTlsCrypto, which both DTLSClient and
		// DTLSServer supply; any other implementation throws ClassCastException.
		BcTlsCrypto crypto = (BcTlsCrypto)context.getCrypto();
		org.bouncycastle.tls.Certificate chain = new org.bouncycastle.tls.Certificate(new TlsCertificate[] { crypto.createCertificate(_der) });
		return new BcDefaultTlsCredentialedSigner(new TlsCryptoParameters(context), crypto, _privateKey, chain, SignatureAndHashAlgorithm.getInstance(HashAlgorithm.sha256, SignatureAlgorithm.ecdsa));
	}
}
