/*
 * Builds the landscape organizer's top section: an edit button, a binding row, and a single-choice
 * dialog for where the landscape is shown. Clicks go to a view model shared through the parent
 * fragment. Two LiveData streams from that view model drive the UI: menu flags set which parts are
 * visible, and pager state opens, updates or closes the dialog. The dialog and its adapter are
 * kept as a pair, and every path that drops the dialog also clears the adapter. So whenever dialog
 * is non-null, adapter is the one it displays.
 */
package yo.host.ui.landscape;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import java.util.ArrayList;
import java.util.List;

import rs.lib.Debug;
import rs.lib.locale.Localizer;
import rs.lib.ui.CheckedItem;
import rs.lib.util.Require;
import yo.app.R;
import yo.host.ui.landscape.organizer.LandscapeOrganizerViewModel;
import yo.host.ui.landscape.state.data.PagerState;
import yo.host.ui.landscape.state.data.flags.LandscapeFlags;
import yo.lib.android.BaseFragment;
import yo.lib.android.view.PropertyView;

/**
 * Top section of the landscape organizer with the edit button and the landscape binding option.
 */
public class LandscapeTopSectionFragment extends BaseFragment {
	private LandscapeOrganizerViewModel viewModel;
	private PropertyView bindingProperty;
	private AlertDialog dialog;

	private LandscapeChoiceAdapter adapter;
	private Button editButton;
	private View buttonsSection;

	public LandscapeTopSectionFragment() {
		this.setTag("TopSectionFragment");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.landscape_organizer_top_section_fragment, container, false);
		// The view model is looked up in the parent fragment's scope, so this fragment must be
		// hosted inside another fragment. It shares state with anything else that fetches the same
		// class from that parent.
		viewModel = ViewModelProviders.of(this.getParentFragment()).get(LandscapeOrganizerViewModel.class);

		editButton = view.findViewById(R.id.edit);
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Debug.log("TopSectionFragment", "onEditCurrentLandscapeClick", new Object[0]);
				viewModel.onGalleryClick();
			}
		});
		editButton.setText(Localizer.localize("Edit Landscape"));

		buttonsSection = view.findViewById(R.id.buttons_section);

		bindingProperty = view.findViewById(R.id.landscape_binding);
		int padding = getResources().getDimensionPixelSize(R.dimen.base_content_margin);
		bindingProperty.setTopBottomPadding(padding);
		bindingProperty.setTitle(Localizer.localize("Where to show the landscape?"));
		bindingProperty.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Debug.log("TopSectionFragment", "onBindingPropClick", new Object[0]);
				viewModel.showBindingChoice();
			}
		});

		viewModel.getMenuStateLive().observe(this, new Observer<LandscapeFlags>() {
			@Override
			public void onChanged(LandscapeFlags stateInfo) {
				updateVisibility(stateInfo);
			}
		});

		viewModel.getPagerState().observe(this, new Observer<PagerState> () {
			@Override
			public void onChanged(PagerState data) {
				showBindingDialog(data);
			}
		});

		// Called only after both observers are attached, so whatever it publishes reaches
		// updateVisibility on this new view.
		viewModel.publishMenuState();

		return view;
	}

	@Override
	public void onDestroyView() {
		// The binding dialog goes with the view, so its window does not outlive the activity.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			adapter = null;
		}
		super.onDestroyView();
	}

	/**
	 * The buttons show when editing is enabled. When the section is inactive the binding row is
	 * left untouched, so its old visibility and summary stay until the next active state.
	 */
	private void updateVisibility(LandscapeFlags stateInfo) {
		buttonsSection.setVisibility(stateInfo.editEnabled ? View.VISIBLE : View.GONE);

		if(!stateInfo.active) return;

		bindingProperty.setVisibility(stateInfo.bindingVisible ? View.VISIBLE : View.GONE);
		bindingProperty.setSummary(stateInfo.title);

	}

	/**
	 * Handles four cases. If the dialog is open and the state is hidden, the dialog is dismissed
	 * and both fields are cleared. If it is open and the state is visible, only the checked row
	 * moves; for example, selectedIndex 2 checks row 2 without rebuilding the dialog. If no dialog
	 * is open and the state is hidden, nothing happens. If no dialog is open and the state is
	 * visible, a new dialog is built and shown.
	 */
	private void showBindingDialog(final PagerState data) {
		if (dialog != null && !data.isVisible) {
			dialog.dismiss();
			dialog = null;
			adapter = null;
			return;
		}

		if (dialog != null && data.isVisible) {
			adapter.setSelectedPosition(data.selectedIndex);
			return;
		}

		if (!data.isVisible) return;

		// Building the dialog needs an attached activity, which serves as the dialog's context and
		// inflater.
		Activity activity = getActivity();
		Require.notNull(activity, "activity null");
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(Localizer.localize("Where to show the landscape?"));
		List<CheckedItem> choices = buildChoices(data);

		adapter = new LandscapeChoiceAdapter(getActivity(), R.layout.checked_property_view_layout, choices);

		// Only confirmation states get the extra content view with an OK button; without it,
		// picking a row is the only way to answer apart from cancelling.
		if (data.isConfirmation) {
			View contentView = activity.getLayoutInflater().inflate(R.layout.bind_landscape_dialog_layout, null);
			builder.setView(contentView);
			Button okButton = contentView.findViewById(R.id.ok);
			okButton.setText(Localizer.localize("OK"));
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					viewModel.onBindingConfirmed();
				}
			});
		}

		// Tapping a row only reports its index and does not close the dialog. The checked mark
		// moves when the view model posts a pager state with the new selectedIndex, which takes
		// the setSelectedPosition branch above.
		builder.setSingleChoiceItems(adapter, data.selectedIndex, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				viewModel.onCategorySelected(which);
			}
		});

		AlertDialog newDialog = builder.create();
		// Only a user cancel runs this; the programmatic dismiss calls above do not. Clearing both
		// fields lets the next visible state build a fresh dialog.
		newDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				LandscapeTopSectionFragment.this.dialog = null;
				adapter = null;
				viewModel.clearPendingAction();
			}
		});
		this.dialog = newDialog;
		newDialog.show();
	}

	/**
	 * Makes one item per title, with the index as a string for the id. Only the item at
	 * selectedIndex is marked; if the index is out of range, no item is marked. For three titles
	 * and selectedIndex 0, the ids are "0", "1" and "2", only "0" is selected, and only "1" gets
	 * the extra summary.
	 */
	private List<CheckedItem> buildChoices(PagerState data) {
		CharSequence[] categories = data.titles;
		int selectedCategory = data.selectedIndex;
		List<CheckedItem> choices = new ArrayList<>();
		for (int i = 0; i < categories.length; i++) {
			CheckedItem choice = new CheckedItem(Integer.toString(i), categories[i].toString());
			choices.add(choice);
			if (i == 1) {
				choice.summary = Localizer.localize("Keep the landscape while moving between cities");
			}
			choice.selected = i == selectedCategory;
		}
		return choices;
	}

	private static class LandscapeChoiceAdapter extends ArrayAdapter<CheckedItem> {
		/**
		 * Keeps the same list handed to the superclass, so flags rewritten here are the ones
		 * getView reads through getItem.
		 */
		private final List<CheckedItem> items;

		public LandscapeChoiceAdapter(Context context, int layoutId, List<CheckedItem> choices) {
			super(context, layoutId, choices);
			this.items = choices;
		}

		/**
		 * Clears every flag except position i, so at most one row is checked. An index outside the
		 * list leaves none checked.
		 */
		public void setSelectedPosition(int i) {
			for (int j = 0; j < this.items.size(); j++) {
				this.items.get(j).selected = j == i;
			}
			this.notifyDataSetChanged();
		}

		@Override
		public View getView(int itemPosition, View view, ViewGroup parent) {
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.checked_property_view_layout, parent, false);
			}
			int left = getContext().getResources().getDimensionPixelSize(R.dimen.dialog_item_radio_left_margin);
			int right = getContext().getResources().getDimensionPixelSize(R.dimen.triple_content_margin);
			int topBottom = getContext().getResources().getDimensionPixelSize(R.dimen.half_content_margin);
			// Padding is set on every call, not only on fresh inflation, so recycled rows get the
			// same spacing.
			view.setPadding(left, topBottom, right, topBottom);

			CheckedItem item = getItem(itemPosition);

			TextView textView = view.findViewById(R.id.title);
			textView.setText(item.title);

			String subtitle = item.summary;
			// A null summary becomes "" before HTML parsing. The summary view is hidden when the
			// summary is null or empty, so only row 1 from buildChoices shows it.
			if (subtitle == null) subtitle = "";
			textView = view.findViewById(R.id.summary);
			textView.setText(Html.fromHtml(subtitle));
			textView.setVisibility(TextUtils.isEmpty(item.summary) ? View.GONE : View.VISIBLE);

			RadioButton radioButton = view.findViewById(R.id.radio);
			radioButton.setChecked(item.selected);
			// The radio button is display-only, so a tap goes to the list row and the dialog's
			// item listener instead of toggling the button directly.
			radioButton.setClickable(false);
			radioButton.setFocusable(false);

			view.setTag(item);
			return view;
		}
	}
}
