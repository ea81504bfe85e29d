/*
 * getUtcNow returns the current instant, and getTicks scales its epoch milliseconds by 10000, so 1
 * ms becomes 10000.
 */
package fm;

import java.util.Date;

public class DateExtensions
{
	public static Date getUtcNow() {
		return new Date();
	}

	// 100 ns ticks.
	public static long getTicks(Date date) {
		return date.getTime() * 10000L;
	}
}
