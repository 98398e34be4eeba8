/*
 * Splits the path on '/', keeps a stack of parts, then joins them again and restores a leading
 * slash.
 */
package rs.lib.util;

import java.util.ArrayList;
import java.util.List;

public class PathUtils {
	/** Drops empty and "." parts and resolves ".." ("a//b/./c/../d" gives "a/b/d"). */
	public static String normalize(String path) {
		List<String> parts = new ArrayList<>();
		for (String part : path.split("/")) {
			if (part.isEmpty() || part.equals(".")) continue;
			// A '..' with nothing to undo, or after another '..', is kept: "../../a" stays as is,
			// and "/.." gives "/..".
			if (part.equals("..") && !parts.isEmpty() && !parts.get(parts.size() - 1).equals("..")) {
				parts.remove(parts.size() - 1);
				continue;
			}
			parts.add(part);
		}
		StringBuilder result = new StringBuilder(path.startsWith("/") ? "/" : "");
		for (int i = 0; i < parts.size(); i++) {
			if (i > 0) result.append('/');
			result.append(parts.get(i));
		}
		return result.toString();
	}
}
