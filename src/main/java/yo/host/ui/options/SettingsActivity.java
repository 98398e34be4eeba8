/*
 * Builds the app's main settings screen: the activity hosts one preference fragment, which loads
 * its tree from an XML resource and localizes the titles once when the fragment is created. On
 * every resume the fragment registers itself as the click listener and sets visibility from host
 * state, subscription state, remote config, the distribution channel and debug flags. Clicks are
 * routed by preference key to sub-screens; some are started for a result, and certain result codes
 * are passed up by finishing this activity with the same code. Switch and volume values are loaded
 * from stored prefs on resume and written back on pause, so edits reach storage only when the
 * screen leaves the foreground.
 */
package yo.host.ui.options;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import rs.lib.Debug;
import rs.lib.locale.Localizer;
import rs.lib.util.IntentUtil;

import yo.activity.subscription.SubscriptionState;
import yo.activity.subscription.SubscriptionUtils;
import yo.app.R;
import yo.app.UnitsSummary;
import yo.daydream.DreamSettingsActivityForApp;
import yo.host.HostController;
import yo.host.model.HostConfig;
import yo.host.model.HostModel;
import yo.host.model.prefs.AppPrefs;
import yo.host.model.prefs.AppSettings;
import yo.host.model.prefs.DebugFlags;
import yo.host.model.options.SoundSettings;
import yo.host.ui.alarm.AlarmListActivity;
import yo.lib.android.BaseActivity;
import yo.wallpaper.WallpaperSettingsActivityForApp;

public class SettingsActivity extends BaseActivity {

    private static String fragmentTag = "mainFragment";

    public SettingsActivity() {
        super(HostController.getInstance().backgroundExecutor, android.R.id.content);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        String title = Localizer.localize("Options");
        // When localizing "Options" gives back the key unchanged, meaning no translation exists,
        // the English title "Settings" is shown instead; any translated text is used as it is.
        setTitle(title.equals("Options") ? "Settings" : title);
        // Hardware volume keys on this screen change the music stream rather than the ringer
        // volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new SettingsFragment();
    }

    /**
     * Serves as both the click and the change listener for its preferences; titles are set once in
     * createPreferences, while listeners, visibility and values are refreshed in onResume.
     */
    public static class SettingsFragment extends BaseOptionsFragment {

        /**
         * The "debug" preference is looked up from the root screen on the first resume and reused
         * on later resumes.
         */
        private Preference debugPreference;

        @Override
        protected void createPreferences(Bundle savedInstanceState) {
            // Every findPreference result below is used without a null check except
            // "animate_photo_landscapes" and "full_screen", so the resource must define all the
            // other keys.
            addPreferencesFromResource(R.xml.settings);

            Preference preference = findPreference("get_full_version");
            preference.setTitle(Localizer.localize("Get Full Version"));
            String s = Localizer.localize("No ads");
            // The joined English text, "No ads. Remove limitations.", is passed through localize
            // once more, so a translation of the whole sentence is used if one exists.
            preference.setSummary(Localizer.localize(s + ". " + Localizer.localize("Remove limitations") + "."));
            preference = findPreference("units");
            preference.setTitle(Localizer.localize("Units"));
            preference = findPreference("notification");
            preference.setTitle(Localizer.localize("Notifications"));
            s = Localizer.localize("Temperature in Status Bar");
            preference.setSummary(s);
            preference = findPreference("alarm_clock");
            preference.setTitle(Localizer.localize("Alarm Clock"));
            s = Localizer.localize("Wake up with YoWindow");
            preference.setSummary(s);
            findPreference("sound").setTitle(Localizer.localize("Sound"));
            findPreference("view").setTitle(Localizer.localize("View"));
            preference = findPreference("parallax_effect");
            preference.setTitle(Localizer.localize("Parallax effect"));
            preference.setSummary(Localizer.localize("An illusion of 3D space when you tilt the device"));

            preference = findPreference("animate_photo_landscapes");
            if (preference != null) {
                preference.setTitle(Localizer.localize("Animate photo-landscapes"));
            }

            preference = findPreference("full_screen");
            if (preference != null) {
                preference.setTitle(Localizer.localize("Full Screen"));
            }

            // The "Android " prefix is always added untranslated in front of the localized word.
            findPreference("wallpaper").setTitle("Android " + Localizer.localize("Wallpaper"));
            findPreference("dream").setTitle(Localizer.localize("Daydream"));
            findPreference("more").setTitle(Localizer.localize("More"));
            findPreference("advanced").setTitle(Localizer.localize("Advanced"));
            findPreference("about").setTitle(Localizer.localize("About"));
            findPreference("widgets").setTitle(Localizer.localize("Widgets"));
            findPreference("weather").setTitle(Localizer.localize("Weather"));
            findPreference("subscription_settings").setTitle(Localizer.localize("Subscription"));
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Keys are compared case-insensitively and the first match wins; handled keys return
            // true, and any other key returns false so the click is not consumed here.
            String key = preference.getKey();
            
            if ("get_full_version".equalsIgnoreCase(key)) {
                // Hands the request back to the launching activity as RESULT_FIRST_USER and
                // closes; "subscriptions" produces the same result, so the caller can't tell the
                // two keys apart.
                getActivity().setResult(Activity.RESULT_FIRST_USER);
                getActivity().finish();
                return true;
            }

            if ("subscriptions".equalsIgnoreCase(key)) {
                getActivity().setResult(Activity.RESULT_FIRST_USER);
                getActivity().finish();
                return true;
            }

            if ("subscription_settings".equalsIgnoreCase(key)) {
                startActivity(SubscriptionUtils.createSettingsIntent(getActivity()));
                return true;
            }

            if ("units".equalsIgnoreCase(key)) {
                Intent intent = new Intent(getActivity(), UnitsSettingsActivity.class);
                // With CLEAR_TOP, if this sub-screen is already in the task, the activities above
                // it are removed and it is brought forward instead of a second copy being stacked.
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
            }

            if ("notification".equalsIgnoreCase(key)) {
                Intent intent = new Intent(getActivity(), NotificationSettingsActivity.class);
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
            }

            if ("alarm_clock".equalsIgnoreCase(key)) {
                AlarmListActivity.open(getActivity());
                return true;
            }

            if ("wallpaper".equalsIgnoreCase(key)) {
                Intent intent = new Intent(getActivity(), WallpaperSettingsActivityForApp.class);
                intent.putExtra("inApp", true);
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Request code 3 is matched by onActivityResult, where a result of 7 is passed up.
                startActivityForResult(intent, 3);
                return true;
            }
            
            if ("widgets".equalsIgnoreCase(key)) {
                startActivity(new Intent(getActivity(), WidgetSettingsActivity.class));
                return true;
            }
            
            if ("dream".equalsIgnoreCase(key)) {
                Intent intent = new Intent(getActivity(), DreamSettingsActivityForApp.class);
                intent.putExtra("inApp", true);
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The dream screen opens only if some activity resolves the intent; otherwise the
                // click is still consumed and nothing opens.
                if (IntentUtil.isResolvable(getActivity(), intent)) {
                    startActivityForResult(intent, 2);
                }
                return true;
            }

            if ("debug".equalsIgnoreCase(key)) {
                Intent intent = new Intent(getActivity(), DebugSettingsActivity.class);
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
            }

            if ("about".equalsIgnoreCase(key)) {
                Intent intent = new Intent(getActivity(), AboutActivity.class);
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
            }

            if ("advanced".equalsIgnoreCase(key)) {
                Intent intent = new Intent(getActivity(), AdvancedActivity.class);
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Request code 1 is matched by onActivityResult, where results 5 and 8 are passed
                // up.
                startActivityForResult(intent, 1);
                return true;
            }

            if ("weather".equalsIgnoreCase(key)) {
                Intent intent = new Intent(getActivity(), WeatherSettingsActivity.class);
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
            }
            
            return false;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Results that arrive while the host activity is not ready are dropped. Only these
            // pairs close this screen: Advanced (1) with 5 or 8, Daydream (2) with 6, Wallpaper
            // (3) with 7; the same code is set as this activity's result, so an Advanced result of
            // 8 finishes this screen with 8. Every other pair leaves the screen open.
            if (!((BaseActivity)getActivity()).isReady()) return;
            switch (requestCode) {
                case 1: {
                    switch (resultCode) {
                        case 5:
                        case 8: {
                            getActivity().setResult(resultCode);
                            getActivity().finish();
                            break;
                        }
                    }
                    break;
                }
                case 2: {
                    switch (resultCode) {
                        case 6: {
                            getActivity().setResult(resultCode);
                            getActivity().finish();
                            break;
                        }
                    }
                    break;
                }
                case 3: {
                    switch (resultCode) {
                        case 7: {
                            getActivity().setResult(resultCode);
                            getActivity().finish();
                            break;
                        }
                    }
                    break;
                }
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            PreferenceScreen root = (PreferenceScreen) findPreference("root");
            Preference preference = findPreference("get_full_version");
            // When the full version can't be bought the row is hidden; it is never shown again by
            // this method.
            if (HostController.getInstance().getModel().getHostState().canBuyFullVersion()) {
                preference.setOnPreferenceClickListener(this);
            }
            else if (preference != null) {
                preference.setVisible(false);
            }
            SubscriptionState subscriptionState = SubscriptionUtils.getState();
            boolean subscribed = HostController.getInstance().getModel().getHostState().isSubscriptionEnabled();
            boolean debug = Debug.isDebug;
            // An enabled subscription hides "get_full_version" whichever branch ran above.
            if (subscribed) {
                preference.setVisible(false);
            }
            preference = findPreference("subscriptions");
            preference.setOnPreferenceClickListener(this);
            // "subscriptions" shows only when subscriptions are enabled and getState returns null,
            // "subscription_settings" only when enabled and the state is non-null; so at most one
            // is visible, and neither when subscriptions are disabled.
            preference.setVisible(subscribed && subscriptionState == null);
            preference = findPreference("subscription_settings");
            preference.setOnPreferenceClickListener(this);
            preference.setVisible(subscribed && subscriptionState != null);

            preference = findPreference("units");
            preference.setOnPreferenceClickListener(this);
            // The units summary is refreshed on every resume rather than set once at creation.
            String s = UnitsSummary.getText();
            preference.setSummary(s);
            preference = findPreference("notification");
            preference.setOnPreferenceClickListener(this);
            preference = findPreference("alarm_clock");
            if (preference != null) {
                preference.setOnPreferenceClickListener(this);
            }
            preference = findPreference("animate_photo_landscapes");
            // Hidden unless the remote config flag "photo_landscape_magic_parallax" is true;
            // nothing here makes it visible again.
            if (preference != null && !HostController.getInstance().getRemoteConfig().getBoolean("photo_landscape_magic_parallax")) {
                preference.setVisible(false);
            }

            PreferenceCategory category = (PreferenceCategory)root.findPreference("android");
            preference = findPreference("wallpaper");
            if (preference != null) {
                // The Amazon build hides the wallpaper row, and it gets no click listener.
                if (HostConfig.channel == HostModel.Channel.AMAZON) {
                    preference.setVisible(false);
                }
                else {
                    preference.setOnPreferenceClickListener(this);
                }
            }
            preference = findPreference("dream");
            preference.setOnPreferenceClickListener(this);
            preference = findPreference("advanced");
            preference.setOnPreferenceClickListener(this);
            category = (PreferenceCategory)findPreference("more");
            preference = debugPreference;
            if (preference == null) {
                preference = root.findPreference("debug");
                debugPreference = preference;
            }
            preference.setOnPreferenceClickListener(this);
            // Visibility follows DebugFlags.isDebug on every resume, so toggling the flag
            // elsewhere shows or hides the row on return.
            preference.setVisible(DebugFlags.isDebug());
            preference = findPreference("about");
            preference.setOnPreferenceClickListener(this);
            preference = findPreference("widgets");
            preference.setOnPreferenceClickListener(this);
            preference = findPreference("weather");
            preference.setOnPreferenceClickListener(this);
            // Stored values are bound last, after all visibility changes.
            bindPreferenceValues();
        }

        @Override
        public void onPause() {
            super.onPause();
            // Runs after super.onPause, so values are saved each time the screen loses the
            // foreground, including before a sub-screen opens.
            storePreferenceValues();
        }

        private void bindPreferenceValues() {
            // "parallax_effect" must exist; the other two switches are optional and skipped when
            // absent, both here and in storePreferenceValues.
            SwitchPreferenceCompat switchPreference = findPreference("parallax_effect");
            switchPreference.setChecked(AppPrefs.isParallaxEnabled());
            switchPreference = findPreference("animate_photo_landscapes");
            if (switchPreference != null) {
                switchPreference.setChecked(AppPrefs.isAnimatePhotoLandscapes());
            }
            switchPreference = findPreference("full_screen");
            if (switchPreference != null) {
                switchPreference.setChecked(AppPrefs.isFullScreen());
            }
            SoundPreference soundPreference = findPreference("sound");
            // Stored volume is a fraction scaled to the widget's 0 to 100 integer range, rounded:
            // a product just below a whole number is not lowered a step each time it is saved.
            soundPreference.setVolume(Math.round(SoundSettings.getVolume() * 100.0f));
        }

        private void storePreferenceValues() {
            SwitchPreferenceCompat switchPreference = findPreference("parallax_effect");
            AppPrefs.setParallaxEnabled(switchPreference.isChecked());
            switchPreference = findPreference("animate_photo_landscapes");
            if (switchPreference != null) {
                AppPrefs.setAnimatePhotoLandscapes(switchPreference.isChecked());
            }
            switchPreference = findPreference("full_screen");
            if (switchPreference != null) {
                AppPrefs.setFullScreen(switchPreference.isChecked());
            }
            SoundPreference soundPreference = findPreference("sound");
            // The widget's 0 to 100 value becomes a fraction: 75 is stored as 0.75, and
            // bindPreferenceValues turns 0.75 back into 75.
            float volume = soundPreference.getVolume() / 100.0f;
            SoundSettings.setVolume(volume);
            // Stops any sound preview still playing so it doesn't outlive the screen.
            soundPreference.stopSound();
            // Writes the values set above to storage in one step.
            AppSettings.getCurrent().apply();
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Every change is accepted as is; values are read from the widgets and saved only in
            // onPause.
            return true;
        }
    }
}
