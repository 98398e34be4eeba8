/*
 * Promotes the full version. When the store is enabled it opens the store and finishes. Otherwise
 * it shows a sale dialog with the sale percent, a feature summary, a localized sale image and a
 * "Remind Me Later" checkbox. Every dismissal reads the checkbox, closes the fragment's dialog
 * state and goes to onSaleDismissed. That method reschedules the SALE event with a doubled
 * interval when reminding, then finishes the guide.
 */
package yo.activity.guide;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import rs.lib.Debug;
import rs.lib.locale.Localizer;
import rs.lib.collection.ArrayUtil;

import yo.app.R;
import yo.host.HostController;
import yo.host.model.options.EventSchedule;
import yo.host.model.options.GeneralOptions;
import yo.host.ui.ImageLoader;
import yo.host.ui.PurchaseLauncher;

public class SaleGuide extends BaseGuide {
	private boolean remindMeLater = false;
	private boolean isFirstSaleShow;

	public SaleGuide(GuideHost host) {
        super(host);
    }

    @Override
    protected void launch() {
		checkAndShowSale();
    }

	private void checkAndShowSale() {
		if (HostController.getInstance().getModel().getStoreModel().isStoreEnabled()) {
			PurchaseLauncher.openStore(host.getFragment().getContext(), true);
			finish();
		} else {
			showSaleDialog();
		}
	}

	private void showSaleDialog() {
		// A next time of 0 marks the first sale show. The next time is then set to -1, and only a
		// remind-later dismissal replaces it.
		isFirstSaleShow = EventSchedule.getNextTime(EventSchedule.SALE) == 0;

		EventSchedule.setNextTime(EventSchedule.SALE, -1);

		LayoutInflater inflater = LayoutInflater.from(getContext());
		View controller = inflater.inflate(R.layout.sale_dialog_layout, null);

		// The percent appears in the headline and also selects the image folder.
		long s = HostController.getInstance().getBillingManager().getSalePercent();

		TextView nameView = (TextView)controller.findViewById(R.id.name);
		nameView.setText("Skyline - " + Localizer.localize("Full Version"));

        TextView saleView = (TextView) controller.findViewById(R.id.sale);
        saleView.setText(Localizer.format("Sale! {0}% off", "" + s));

		TextView summaryView = (TextView)controller.findViewById(R.id.summary);
		String summary = Localizer.localize("No ads, no limitations, all landscapes available") + "\n- " + Localizer.localize("Forecast in notification area");
		// The three-line bullet list is used only when a translation for the forecast line exists.
		if (Localizer.getOrNull("Forecast in notification area") != null) {
			summary = "- " + Localizer.localize("No advertising") + "\n- " + Localizer.localize("All landscapes available") + "\n- " + Localizer.localize("Forecast in notification area");
		}
		summaryView.setText(summary);

		final CheckBox checkBox = (CheckBox) controller.findViewById(R.id.alert_checkbox);
		checkBox.setVisibility(View.VISIBLE);
		// Checked by default, so a plain dismissal schedules another reminder.
		checkBox.setChecked(true);
		checkBox.setText(Localizer.localize("Remind Me Later"));

		final AlertDialog.Builder builder = new AlertDialog.Builder(getApp().getActivityContext());
		builder.setView(controller).setCancelable(true);

		final Dialog dialog = builder.create();

		Button button = (Button)controller.findViewById(R.id.add_button);
        button.setText(Localizer.localize("Get Full Version"));

		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// dismiss() afterwards runs the dismiss listener, which takes remindMeLater from
				// the checkbox.
				openPurchase();
				dialog.dismiss();
			}
		});


		ImageView image = (ImageView) controller.findViewById(R.id.image);

		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				remindMeLater = checkBox.isChecked();
				openPurchase();
				dialog.dismiss();
			}
		});

		// Example: a percent of 30 with language "uk" is mapped to "ru" and gives
		// .../sale30/ru.png. An unsupported language such as "nl" falls back to en.png. The app
		// icon is the placeholder.
		String url = "http://images.example/img/forever/sale" + s;
		String lang = Localizer.getLanguage(Localizer.getLocale());
		if ("uk".equals(lang)) lang = "ru";
		String[] supportedLangs = "en,ru,cs,de,es,fr,it,ja,kr,pl,pt,tr".split(",");
		String suffix = "/" + (!ArrayUtil.contains(supportedLangs, lang) ? "en" : lang) + ".png";
		url += suffix;
		ImageLoader.load(host.getFragment().getActivity(), url, R.drawable.ic_yowindow, image);

		dialog.setCanceledOnTouchOutside(true);

		// Every dismissal (cancel, the button, the image) reschedules as the checkbox says and
		// finishes.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				remindMeLater = checkBox.isChecked();
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				remindMeLater = checkBox.isChecked();
				host.getFragment().onDialogClose();
				onSaleDismissed();
			}
		});

		// Paired with onDialogClose in the dismiss listener.
		host.getFragment().onDialogOpen();
		dialog.show();
	}

	private void openPurchase() {
		PurchaseLauncher.openPurchase(host.getFragment().getActivity());
	}

	private void onSaleDismissed() {
		Debug.log("skipped, remindMe=" + remindMeLater);
		if (remindMeLater) {
			// Schedule the next reminder after the current interval and double the interval
			String id = EventSchedule.SALE;
			// Example: with an interval of 3600000 at time T, the next show is at T + 3600000 and
			// the stored interval becomes 7200000, so each reminder waits twice as long as the one
			// before.
			long now = GeneralOptions.getCurrentTime();
					long dt = EventSchedule.getInterval(id);
					long delay = now + dt;
			long newDelay = dt * 2;
			EventSchedule.setInterval(id, newDelay);
			EventSchedule.setNextTime(id, delay);
		}
		finish();
	}
}
