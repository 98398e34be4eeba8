package rs.lib.util;

/**
 * Text helpers.
 */
public class StringUtil {
	/**
	 * True when one character may already name a place: text in an ideographic or syllabic script
	 * (Chinese, Japanese, Korean), where a word is one or two characters.
	 */
	public static boolean allowsShortSearch(String text) {
		// Null never allows a short search.
		if (text == null) return false;
		for (int i = 0; i < text.length(); ) {
			int c = text.codePointAt(i);
			// The script is decided per code point, so text in any other script never qualifies.
			Character.UnicodeScript script = Character.UnicodeScript.of(c);
			if (script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
					|| script == Character.UnicodeScript.KATAKANA || script == Character.UnicodeScript.HANGUL) {
				return true;
			}
			// Steps by code point, so characters outside the basic plane, such as rarer Han
			// ideographs, are read whole.
			i += Character.charCount(c);
		}
		return false;
	}
}
