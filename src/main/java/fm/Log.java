/*
 * Static logging over the java.util.logging logger named fm.icelink: debug maps to FINE, warnings
 * to WARNING and errors to SEVERE. The Format variants first fill numbered {0}-style placeholders
 * through StringExtensions.format.
 */
package fm;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log
{
	private static final Logger _logger = Logger.getLogger("fm.icelink");

	public static boolean getIsDebugEnabled() {
		return _logger.isLoggable(Level.FINE);
	}

	public static void debug(String message) {
		_logger.fine(message);
	}

	public static void debugFormat(String format, Object... args) {
		// The message is formatted even when FINE is off; callers can check getIsDebugEnabled
		// first to skip that cost.
		debug(StringExtensions.format(format, args));
	}

	public static void warn(String message, Throwable ex) {
		_logger.log(Level.WARNING, message, ex);
	}

	public static void warnFormat(String format, Object... args) {
		_logger.warning(StringExtensions.format(format, args));
	}

	public static void error(String message, Throwable ex) {
		_logger.log(Level.SEVERE, message, ex);
	}
}
