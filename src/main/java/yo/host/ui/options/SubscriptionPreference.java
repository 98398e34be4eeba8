/*
 * A preference row whose title and summary are set in code each time the row is bound, replacing
 * any text from the layout: the localized "YoWindow Unlimited" and the "No ads. Remove
 * limitations." sentence. The three constructors only pass through to Preference. The row layout
 * must contain text views with the ids title and summary.
 */
package yo.host.ui.options;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import rs.lib.locale.Localizer;

import yo.app.R;

public class SubscriptionPreference extends Preference {

    private TextView titleView;

    private TextView summaryView;

    public SubscriptionPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SubscriptionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SubscriptionPreference(Context context) {
        super(context);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View view = holder.itemView;
        titleView = (TextView)view.findViewById(R.id.title);
        // Text is reapplied on every bind, so a recycled row always shows these strings.
        titleView.setText(Localizer.localize("YoWindow Unlimited"));
        summaryView = (TextView)view.findViewById(R.id.summary);
        String s = Localizer.localize("No ads");
        summaryView.setText(Localizer.localize(s + ". " + Localizer.localize("Remove limitations") + "."));
    }
}
