package yo.host.ui.options;

import android.os.Bundle;

import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import rs.lib.locale.Localizer;

import yo.app.R;
import yo.host.HostController;
import yo.lib.android.BaseActivity;
import yo.widget.WidgetManager;
import yo.widget.WidgetThemeController;
import yo.widget.WidgetThemeSettings;

/**
 * The widgets' settings screen, opened from the settings: the widgets' theme (presets, colours
 * from the colour picker, icon themes) through WidgetThemeController, saved when the screen
 * pauses; the widgets are then rendered in it.
 */
public class WidgetSettingsActivity extends BaseActivity implements ColorPickerDialogListener {
    private WidgetThemeController myThemeController;

    public WidgetSettingsActivity() {
        super(HostController.getInstance().backgroundExecutor);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.widget_settings_activity);
        setTitle(Localizer.localize("Widgets"));
        WidgetThemeSettings settings = HostController.getInstance().getWidgetManager().getThemeSettings();
        myThemeController = new WidgetThemeController(this);
        // The same settings object serves as both the default and the current settings.
        myThemeController.setDefaultSettings(settings);
        myThemeController.setSettings(settings);
        // The views are set up before the theme and colours below are put into them.
        myThemeController.setupViews();
        myThemeController.setSelectedTheme(settings.getIconTheme());
        myThemeController.setBackgroundColor(settings.backgroundColor);
        myThemeController.setTextColor(settings.textColor);
    }

    /** The colour picker's choice, for the box that opened it (the dialog id is the box's id). */
    @Override
    public void onColorSelected(int dialogId, int color) {
        if (dialogId == R.id.background_color) {
            myThemeController.setBackgroundColor(color);
        } else {
            // Any other dialog id is taken as the text colour box.
            myThemeController.setTextColor(color);
        }
    }

    @Override
    public void onDialogDismissed(int dialogId) {
    }

    @Override
    protected void onPause() {
        // Null until initContent has run; in that case nothing is saved.
        if (myThemeController != null) {
            WidgetManager manager = HostController.getInstance().getWidgetManager();
            // Only the icon theme name is copied into the settings before they are saved.
            manager.getThemeSettings().setIconTheme(myThemeController.getThemeName());
            manager.saveThemeSettings();
        }
        super.onPause();
    }
}
