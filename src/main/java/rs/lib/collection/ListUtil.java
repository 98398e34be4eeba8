package rs.lib.collection;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters lists by a Condition.
 */
public class ListUtil {
	public abstract static class Condition<T> extends CollectionUtil.Condition<T> {
	}

	/** A new list of the elements meeting the condition, in order. */
	public static <T> List<T> filter(List<T> list, Condition<T> condition) {
		// A fresh list, empty when nothing matches; the input list is not changed.
		List<T> result = new ArrayList<>();
		for (T value : list) {
			if (condition.test(value)) result.add(value);
		}
		return result;
	}
}
