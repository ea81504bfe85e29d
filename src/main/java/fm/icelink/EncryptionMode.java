/*
 * Encryptor's modes: Null skips protection, the Null* modes only authenticate, and the Weak modes
 * use 4-byte RTP tags.
 */
package fm.icelink;

public enum EncryptionMode
{
	Null, Default, Aes128Weak, NullStrong, NullWeak
}
