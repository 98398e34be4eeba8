package rs.lib.locale;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import rs.lib.Debug;
import rs.lib.Platform;
import rs.lib.Readiness;
import yo.app.R;

/**
 * Texts by English key for the current language. The table is R.raw.locale, a JSON object of
 * languages, each an object of key to text; it is read once a context is set (Platform.init), or
 * given with load(). A key with no text for the language is its own text.
 */
public class Localizer {
	/** Supplies the locale the app shows (default: the device's). */
	public interface LocaleProvider {
		Locale getLocale();
	}

	public static LocaleProvider provider;
	/** The current language is written right to left. */
	public static boolean isRtl = false;

	private static String defaultLanguage = "en";
	private static String language = "en";
	private static Map<String, String> table;
	private static final List<Runnable> whenLoaded = new ArrayList<>();

	/**
	 * Ready once the texts of the language are loaded (the first text asked for loads them, once
	 * Platform has a context); screens showing texts wait for it.
	 */
	public static final Readiness onLocaleChange = new Readiness() {
		@Override
		public boolean isReady() {
			// Asking for any text loads the table once a context exists; the empty key is asked
			// only for that.
			getOrNull("");
			return table != null;
		}

		@Override
		public void whenReady(Runnable runnable) {
			// Checked and queued under the lock load() holds, so a load ending meanwhile cannot
			// miss this runnable.
			synchronized (Localizer.class) {
				if (!isReady()) {
					whenLoaded.add(runnable);
					return;
				}
			}
			// Already loaded: it runs at once on the caller's thread, not posted.
			runnable.run();
		}
	};

	public static String localize(String key) {
		String text = getOrNull(key);
		// No text, or no context yet: the key itself is shown.
		return text != null ? text : key;
	}

	public static String getAcceptText() {
		return localize("Accept");
	}

	/** The text of the key, or null when the table has none. */
	public static synchronized String getOrNull(String key) {
		if (table == null) {
			Context context = Platform.getInstance().getContext();
			// No context yet: the table stays unloaded, and a later call tries again.
			if (context == null) return null;
			load(context.getResources().openRawResource(R.raw.locale), language);
		}
		return table.get(key);
	}

	/** The text of the key with {0}, {1}... replaced by the arguments. */
	public static String format(String key, Object... args) {
		String text = localize(key);
		for (int i = 0; i < args.length; i++) {
			// Replacement goes on in the growing text, so format("{0} {1}", "{1}", "x") gives "x
			// x".
			text = text.replace("{" + i + "}", String.valueOf(args[i]));
		}
		return text;
	}

	/** Reads the table of the language (or of its base language, or the default one). */
	public static synchronized void load(InputStream in, String language) {
		Map<String, String> result = new HashMap<>();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// The whole resource is read before parsing.
			for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
			in.close();
			JSONObject root = new JSONObject(out.toString("UTF-8"));
			JSONObject texts = root.optJSONObject(language);
			// For "pt-BR", "pt" is tried next, then the default language.
			if (texts == null) texts = root.optJSONObject(getBaseLanguage(language));
			if (texts == null) texts = root.optJSONObject(defaultLanguage);
			if (texts != null) {
				for (Iterator<String> keys = texts.keys(); keys.hasNext(); ) {
					String key = keys.next();
					result.put(key, texts.getString(key));
				}
			}
		} catch (IOException | JSONException e) {
			// On a read or parse error the table keeps what was read so far, possibly nothing;
			// keys then show as themselves until the language changes.
			Debug.logException(e);
		}
		// The table is never null after a load, so no reload is tried for this language.
		table = result;
		// the waiting screens go on on the main thread
		for (Runnable runnable : whenLoaded) {
			Platform.getInstance().getHandler().post(runnable);
		}
		whenLoaded.clear();
	}

	public static synchronized void setLanguage(String value) {
		// Only a real change drops the table; the next text asked for reloads it.
		if (!value.equals(language)) table = null;
		language = value;
		String base = getBaseLanguage(value);
		// The base language decides, so "ar-EG" is right to left too; Hebrew is checked under both
		// its codes.
		isRtl = base.equals("ar") || base.equals("fa") || base.equals("he") || base.equals("iw") || base.equals("ur");
	}

	public static void setDefaultLanguage(String value) {
		defaultLanguage = value;
	}

	public static Locale getLocale() {
		// Read once, so a provider cleared between the test and the call cannot be called as null.
		LocaleProvider p = provider;
		return p != null ? p.getLocale() : Locale.getDefault();
	}

	public static String getLanguage(Locale locale) {
		return locale.getLanguage();
	}

	/** "en", or with the country: "pt-BR". */
	public static String toLanguageCode(Locale locale) {
		String country = locale.getCountry();
		return country.isEmpty() ? locale.getLanguage() : locale.getLanguage() + "-" + country;
	}

	/** "pt-BR" gives "pt". */
	public static String getBaseLanguage(String language) {
		int i = language.indexOf('-');
		// Only "-" splits, at the first one: "zh-Hant-TW" gives "zh", "pt_BR" stays whole.
		return i == -1 ? language : language.substring(0, i);
	}

	public static boolean isUsa() {
		return "US".equals(getLocale().getCountry());
	}

	public static boolean isUk() {
		return "GB".equals(getLocale().getCountry());
	}

	public static boolean isRussia() {
		return "RU".equals(getLocale().getCountry());
	}

	public static boolean isFinland() {
		return "FI".equals(getLocale().getCountry());
	}

	/** The current language is Russian. */
	public static boolean isRussian() {
		// Goes by the language set with setLanguage, not by getLocale() as the country checks
		// above do.
		return "ru".equals(getBaseLanguage(language));
	}

	/** The name of the system's settings screen. */
	public static String getSettingsTitle() {
		return localize("Settings");
	}
}
