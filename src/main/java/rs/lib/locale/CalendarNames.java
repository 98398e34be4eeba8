package rs.lib.locale;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.List;

/**
 * Names of months (January first) and weekdays (Sunday first, abbreviated) in the app's language.
 */
public class CalendarNames {
	public static List<String> getMonthNames() {
		// getMonths() may hold a thirteenth month name, often empty; the sublist keeps January to
		// December only.
		return Arrays.asList(DateFormatSymbols.getInstance(Localizer.getLocale()).getMonths()).subList(0, 12);
	}

	public static List<String> getWeekdayNames() {
		// the symbols' index 0 is empty, Sunday is 1 as Calendar numbers it
		return Arrays.asList(DateFormatSymbols.getInstance(Localizer.getLocale()).getShortWeekdays()).subList(1, 8);
	}
}
