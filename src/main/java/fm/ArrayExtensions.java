/*
 * Returns the element count of an object array; a null array throws NullPointerException.
 */
package fm;

public class ArrayExtensions
{
	public static int getLength(Object[] array) {
		return array.length;
	}
}
