/*
 * Drives a widget theme picker screen made of two colour boxes, a row of predefined themes and a
 * row of icon-theme items. Clicking a predefined theme writes that kind's preset colours and icon
 * theme into the shared settings object. Clicking an icon item switches to the custom kind (2) and
 * records the item's tag. Both rows are rebuilt after each choice, and listeners learn of it
 * through the two signals. Call setDefaultSettings and setSettings before setupViews and before
 * any click; picked colours come back through setTextColor and setBackgroundColor.
 */
package yo.widget;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;

import yo.app.R;
import yo.lib.android.utils.DrawableUtils;
import yo.lib.model.weather.WeatherUtil;
import yo.widget.view.ColorBoxTextView;

/**
 * Theme kinds: 0 - light, 1 - dark, 2 - custom icon theme, 3 - dark with color icons.
 */
public class WidgetThemeController {

	/**
	 * Dispatches the tag of a clicked icon item ("shape", "color" or "colorBright") after the rows
	 * are redrawn.
	 */
	public rs.lib.event.Signal<String> themeSelected = new rs.lib.event.Signal<>();
	/**
	 * Dispatches the kind of a clicked predefined theme after it has been applied and both rows
	 * redrawn.
	 */
	public rs.lib.event.Signal<Integer> predefinedThemeSelected = new rs.lib.event.Signal<>();
	private final Activity activity;
	/**
	 * Only its kind is read, once in setupViews, to seed themeKind.
	 */
	private WidgetThemeSettings defaultSettings;
    /**
     * Edited in place by applyThemeKind and the colour setters, so it must be set before any click
     * or picked colour reaches them.
     */
    private WidgetThemeSettings settings;
    private ColorBoxTextView backgroundColorBox;
	private ColorBoxTextView textColorBox;
	/**
	 * Tag of the chosen icon item; it counts as the widget's icon theme only while themeKind is 2.
	 */
	private String selectedTheme = "shape";
	/**
	 * Current kind; both rows compare against it to decide which item is shown as activated.
	 */
	private int themeKind = 1;

	public WidgetThemeController(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Both click listeners pass the view id, so showColorPicker can tell which colour to edit.
	 */
	public void setupViews() {
		backgroundColorBox = (ColorBoxTextView)activity.findViewById(R.id.background_color);
		textColorBox = (ColorBoxTextView)activity.findViewById(R.id.text_color);
		backgroundColorBox.setText(rs.lib.locale.Localizer.localize("Background color"));
		textColorBox.setText(rs.lib.locale.Localizer.localize("Text color"));
		backgroundColorBox.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				showColorPicker(view.getId());
			}
		});
		textColorBox.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				showColorPicker(view.getId());
			}
		});

		// Must be assigned before the two refresh calls, because they mark activated items by
		// comparing against themeKind.
		themeKind = defaultSettings.kind;
		refreshPredefinedThemes();
		refreshIconItems();
	}

	/**
	 * Clears only the signal listeners; the click and focus listeners on the views stay attached.
	 */
	public void release() {
		themeSelected.removeAll();
		predefinedThemeSelected.removeAll();
	}

	/**
	 * The view id doubles as the dialog id, so the picker's result identifies which box opened it.
	 */
	private void showColorPicker(int viewId) {
		int currentColor = (viewId == R.id.background_color) ? settings.backgroundColor : settings.textColor;
		// The shift binds tighter than the OR, so this forces full alpha while the alpha slider is
		// hidden, e.g. 0x0002192e becomes 0xff02192e.
		ColorPickerDialog.newBuilder()
			.setDialogType(ColorPickerDialog.TYPE_CUSTOM)
			.setShowAlphaSlider(false)
			.setDialogId(viewId)
			.setColor(currentColor | 0xff << 24)
			.show((FragmentActivity) activity);
	}

	/**
	 * Changes only the tag and redraws the icon row; the kind is left as it is.
	 */
	public void setSelectedTheme(String themeName) {
		selectedTheme = themeName;
		refreshIconItems();
	}

	/**
	 * Kinds 0, 1 and 3 load presets; any other kind, including 2, keeps the current colours and
	 * icon theme but is still recorded below.
	 */
	public void applyThemeKind(int kind) {
		switch (kind) {
			case 0:
				settings.setBackgroundAlpha(0.6f);
				settings.backgroundColor = 0xffffffff;
				settings.textColor = 0xff303030;
				settings.setIconTheme("color");
				break;
			case 1:
				settings.setBackgroundAlpha(0.4f);
				settings.backgroundColor = 0xff02192e;
				settings.textColor = 0xffffffff;
				settings.setIconTheme("shape");
				break;
			case 3:
				settings.setBackgroundAlpha(0.4f);
				settings.backgroundColor = 0xff02192e;
				settings.textColor = 0xffffffff;
				settings.setIconTheme("colorBright");
				break;
		}
		// The boxes are refreshed from settings in every case, so they also show the kept colours
		// after a switch to kind 2.
		backgroundColorBox.setBoxColor(settings.backgroundColor);
		textColorBox.setBoxColor(settings.textColor);
		settings.kind = kind;
		themeKind = kind;
	}

	/**
	 * Re-run after every change, this re-tints each item, replaces its listeners and recomputes
	 * its activated state. A child whose id is not one of the three known items throws an Error.
	 */
	public void refreshIconItems() {
		ViewGroup container = (ViewGroup)activity.findViewById(R.id.icon_colors_items);
		for(int i=0;i<container.getChildCount();i++) {
			ViewGroup item = (ViewGroup)container.getChildAt(i);
			View contentContainer = item.findViewById(R.id.content_container);
			// Mirrors focus into the selected state, so items reached by focus navigation are
			// highlighted.
			item.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					item.setSelected(hasFocus);
				}
			});
			ImageView icon = (ImageView)item.findViewById(R.id.icon);
			String tag;
			switch(item.getId()) {
				case R.id.shape_icon_item:
					tag = "shape";
					ImageViewCompat.setImageTintList(icon, ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.weather_icon_shape_tint)));
					contentContainer.setBackgroundResource(R.drawable.widget_theme_background);
					break;
				case R.id.color_icon_item:
					tag = "color";
					contentContainer.setBackground(DrawableUtils.getTintedDrawable(activity, R.drawable.widget_theme_background, Color.parseColor("#ffffffff")));
					break;
				case R.id.color_bright_icon_item:
					tag = "colorBright";
					contentContainer.setBackground(DrawableUtils.getTintedDrawable(activity, R.drawable.widget_theme_background, Color.parseColor("#ffffffff")));
					icon.setImageResource(R.drawable.weather_icons_color_bright_large_10);
					break;
				default:
					throw new Error("NOT implemented");
			}
			item.setTag(tag);

			item.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View view) {
						ViewGroup item = (ViewGroup)view;
						selectedTheme = (String)item.getTag();
						// Only the first icon click switches to kind 2; the predefined row is then
						// redrawn so that none of its items stays activated.
						if (themeKind != 2) {
							applyThemeKind(2);
							refreshPredefinedThemes();
						}
						refreshIconItems();
						themeSelected.dispatch(selectedTheme);
					}
				}
			);
			// Active only in custom mode and only for the item whose tag matches selectedTheme.
			item.setActivated(themeKind == 2 && tag.equals(selectedTheme));
		}
	}

	/**
	 * Each item previews its theme with a sample temperature of 5 degrees in white text. The light
	 * item instead gets a grey-tinted background and dark text, and an unknown child id throws an
	 * Error.
	 */
	private void refreshPredefinedThemes() {
		ViewGroup container = (ViewGroup)activity.findViewById(R.id.predefined_themes);
		for(int i=0;i<container.getChildCount();i++) {
			ViewGroup item = (ViewGroup) container.getChildAt(i);
			View contentContainer = item.findViewById(R.id.content_container);
			contentContainer.setBackgroundResource(R.drawable.widget_theme_background);
			item.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					item.setSelected(hasFocus);
				}
			});
			TextView text = (TextView)item.findViewById(R.id.text);
			text.setText(WeatherUtil.formatTemperature(5.0f, false, true));
			text.setTextColor(0xffffffff);
			ImageView icon = (ImageView)item.findViewById(R.id.icon);
			final int kind;
			switch (item.getId()) {
				case R.id.dark_theme_item:
					kind = 1;
					ImageViewCompat.setImageTintList(icon, ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.weather_icon_shape_tint)));
					break;
				case R.id.light_theme_item:
					kind = 0;
					contentContainer.setBackground(DrawableUtils.getTintedDrawable(activity, R.drawable.widget_theme_background, Color.parseColor("#ffe6e6e6")));
					text.setTextColor(0xff303030);
					break;
				case R.id.dark_with_color_theme_item:
					kind = 3;
					break;
				default:
					throw new Error("NOT implemented");
			}
			item.setTag(kind);
			// The tag holds the kind, and the item is activated when that kind is the current one.
			item.setActivated(kind == themeKind);
			item.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (kind == 2) {
						if (themeKind == 1) {
							setSelectedTheme("shape");
						}
						else if (themeKind == 0) {
							setSelectedTheme("color");
						}
					}
					// Applies the preset, then redraws both rows so the activated marks move, and
					// only then notifies listeners.
					applyThemeKind(kind);
					refreshPredefinedThemes();
					refreshIconItems();
					predefinedThemeSelected.dispatch(kind);
				}
			});
		}
	}

	/**
	 * Maps the kind to an icon theme name; kind 2 uses selectedTheme, and any unknown tag falls
	 * back to "shape". For example, kind 2 with "colorBright" selected returns "colorBright",
	 * while kind 0 always returns "color".
	 */
	public String getThemeName() {
		if (themeKind == 0) {
			return "color";
		}
		else if (themeKind == 1) {
			return "shape";
		}
		else if (themeKind == 3) {
			return "colorBright";
		}
		else {
			// custom kind: use the selected icon theme
			if ("color".equals(selectedTheme)) {
				return "color";
			}
			else if ("colorBright".equals(selectedTheme)) {
				return "colorBright";
			}
			else {
				return "shape";
			}
		}
	}

	public void setDefaultSettings(WidgetThemeSettings settings) {
		this.defaultSettings = settings;
	}

	public void setSettings(WidgetThemeSettings settings) {
            this.settings = settings;
        }

		/** A picked colour: saved in the settings and shown in its box. */
		public void setTextColor(int color) {
			settings.textColor = color;
			this.textColorBox.setBoxColor(color);
		}

		/**
		 * Like setTextColor: writes the colour into settings and shows it in the background box.
		 */
		public void setBackgroundColor(int color) {
			settings.backgroundColor = color;
			this.backgroundColorBox.setBoxColor(color);
		}
}
