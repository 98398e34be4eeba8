/*
 * Negation of Require.equal, so two nulls count as equal.
 */
package rs.lib.util;

public class ObjectUtil {
	public static boolean notEqual(Object a, Object b) {
		return !Require.equal(a, b);
	}
}
