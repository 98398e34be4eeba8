/*
 * Linear search of an object array by equals, matching null only to null.
 */
package rs.lib.collection;

/**
 * Array helpers.
 */
public class ArrayUtil {
	public static boolean contains(Object[] array, Object value) {
		for (Object element : array) {
			if (element == null ? value == null : element.equals(value)) return true;
		}
		return false;
	}
}
