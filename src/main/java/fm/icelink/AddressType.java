/*
 * The two address families that LocalNetwork.getAddressType can report.
 */
package fm.icelink;

public enum AddressType
{
	IPv4, IPv6
}
