package rs.lib.collection;

import java.util.List;

/**
 * Searches in lists by a Condition, and runs an Action on each element.
 */
public class CollectionUtil {
	/** Tested on each element in turn: item holds the element, condition() answers. */
	public abstract static class Condition<T> {
		protected T item;

		protected abstract boolean condition();

		/**
		 * Stores the element before asking, so condition() reads it from item.
		 */
		boolean test(T value) {
			item = value;
			return condition();
		}
	}

	/** Run on each element in turn: item holds the element. */
	public abstract static class Action<T> {
		protected T item;

		public abstract void run();
	}

	public static <T> void forEach(List<T> list, Action<T> action) {
		for (T value : list) {
			// One Action is reused; after the loop, item holds the last element.
			action.item = value;
			action.run();
		}
	}

	public static <T> int indexOf(List<T> list, Condition<T> condition) {
		for (int i = 0; i < list.size(); i++) {
			if (condition.test(list.get(i))) return i;
		}
		// -1 when nothing matches, which includes an empty list.
		return -1;
	}

	/** The first element meeting the condition, or null. */
	public static <T> T find(List<T> list, Condition<T> condition) {
		int i = indexOf(list, condition);
		return i == -1 ? null : list.get(i);
	}
}
