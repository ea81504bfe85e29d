/*
 * A two-valued role, either Active or Passive.
 */
package fm.icelink;

public enum EncryptionRole
{
	Active, Passive
}
