/*
 * Fills buffers from one shared SecureRandom and serialises callers by locking on that instance.
 */
package fm;

import java.security.SecureRandom;

public class LockedRandomizer
{
	private static final SecureRandom _random = new SecureRandom();

	public static void nextBytes(byte[] buffer) {
		synchronized (_random) {
			_random.nextBytes(buffer);
		}
	}
}
