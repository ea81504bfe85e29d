/*
 * Classifies an IP literal as IPv4 or IPv6. Null input, strings that are neither dotted-quad nor
 * contain a colon, and parse failures all give null.
 */
package fm.icelink;

import java.net.Inet4Address;
import java.net.InetAddress;

public class LocalNetwork
{
	// No name look-ups.
	public static AddressType getAddressType(String ipAddress) {
		if (ipAddress == null || !(ipAddress.matches("\\d{1,3}(\\.\\d{1,3}){3}") || ipAddress.contains(":"))) {
			return null;
		}
		try {
			return (InetAddress.getByName(ipAddress) instanceof Inet4Address) ? AddressType.IPv4 : AddressType.IPv6;
		}
		catch (Exception ex) {
			return null;
		}
	}
}
