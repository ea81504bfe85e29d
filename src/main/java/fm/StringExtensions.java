/*
 * format replaces each {i} with String.valueOf(args[i]), so a null argument becomes "null";
 * toLower uses Locale.ROOT, so its result does not depend on the default locale.
 */
package fm;

public class StringExtensions
{
	public static String format(String format, Object... args) {
		for (int i = 0; i < args.length; i++) {
			format = format.replace("{" + i + "}", String.valueOf(args[i]));
		}
		return format;
	}

	public static String toLower(String value) {
		return value.toLowerCase(java.util.Locale.ROOT);
	}
}
