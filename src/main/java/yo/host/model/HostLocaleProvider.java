package yo.host.model;

import java.util.Locale;

import rs.lib.Platform;
import rs.lib.locale.Localizer;

/**
 * The locale the app shows: the one of the app's current configuration.
 */
public class HostLocaleProvider implements Localizer.LocaleProvider {
    @Override
    public Locale getLocale() {
        // Read on each call, so a change to the configuration's locale shows on the next call.
        return Platform.getInstance().getContext().getResources().getConfiguration().locale;
    }
}
