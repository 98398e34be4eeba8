/*
 * Leads the user to the landscape organizer after new landscapes arrive, either straight away or
 * through a welcome dialog. The dialog hosts the picker fragment in fragment_container and reads
 * its NewLandscapeViewModel. Picking an item, pressing the button or cancelling the dialog records
 * a landscape id and whether it came from the "newww" category, then schedules the organizer. The
 * scheduled step switches to the home location and queues a HUD message whose action opens the
 * organizer with those two values and completes the guide. Dismissing the dialog before anything
 * was scheduled just finishes the guide.
 */
package yo.activity.guide;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.crashlytics.android.Crashlytics;

import java.util.List;

import rs.lib.Debug;
import rs.lib.Platform;
import rs.lib.collection.CollectionUtil;
import rs.lib.locale.Localizer;

import yo.activity.MainFragment;
import yo.app.App;
import yo.app.R;
import yo.app.view.message.MessageQueue;
import yo.app.view.message.MessageTask;
import yo.host.HostController;
import yo.host.ui.landscape.LandscapeCategory;
import yo.host.ui.landscape.LandscapeItem;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;

public class NewLandscapesGuide extends BaseGuide {
    /**
     * Sent as extra_scroll_to_middle when the organizer opens.
     */
    private boolean isNewCategory;
    private Dialog dialog;

    private String selectedLandscapeId;
    /**
     * Read by the dialog's dismiss listener to choose between finishing the guide and letting it
     * go on.
     */
    private boolean organizerOpenScheduled;
    /**
     * Enabled only once a non-empty category list is known.
     */
    private Button okButton;

    /**
     * Show the welcome dialog before opening the organizer
     */
    public boolean showDialog = false;

    public NewLandscapesGuide(GuideHost host) {
        super(host);
    }

    @Override
    protected void doStart() {
        super.doStart();
        Debug.log("NewLandscapesGuide.doStart()");

    }

    @Override
    protected void doFinish() {
        super.doFinish();

        Debug.log("NewLandscapesGuide.doFinish(), myDialog=" + dialog);

        // The show listener is cleared before cancelling, so a dialog closed before it appears
        // does not go on to wire up the view model.
        if (dialog != null) {
            dialog.setOnShowListener(null);
            dialog.cancel();
        }
    }

    @Override
    protected void launch() {
        Debug.log("NewLandscapesGuide.launch(), this.instant=" + instant);
        Debug.log("log...\n" + log);

        // Without the dialog the guide goes straight to the HUD message, with no landscape id
        // selected.
        if (!showDialog) {
            scheduleOrganizerOpen();
        }
        else {
            showWelcomeDialog();
        }
    }

    private void showWelcomeDialog() {
        Debug.log("NewLandscapesGuide.openWelcomePhotoLandscapeCollectionsDialog()");

        Platform.getInstance().analytics.logEvent("new_landscapes_open_intern_notif", new Bundle());
        String title = Localizer.localize("New landscapes added");

        View layout = LayoutInflater.from(host.getFragment().getThemedContext()).inflate(R.layout.new_landscapes_dialog_layout, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(host.getFragment().getActivity());
        builder.setView(layout).setTitle(title).setCancelable(true);
        final Dialog dialog = builder.create();

        okButton = layout.findViewById(R.id.ok_button);
        // Stays disabled until categories arrive, so acceptDialog cannot run before
        // getDefaultLandscapeId has data.
        okButton.setEnabled(false);
        okButton.setText(Localizer.localize("Try"));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // acceptDialog sets organizerOpenScheduled before dismiss() runs, so the dismiss
                // listener does not finish the guide.
                acceptDialog();
                dialog.dismiss();
            }
        });

        final FragmentManager fragmentManager = host.getFragment().getFragmentManager();
        // With no FragmentManager the dialog is never shown. Debug builds throw, and release
        // builds log and return.
        if (fragmentManager == null) {
            if (Debug.isDebug) {
                throw new IllegalStateException("FragmentManager null in NewLandscapesGuide");
            }
            Debug.error("FragmentManager null in NewLandscapesGuide");
            return;
        }
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Debug.log("NewLandscapesGuide, dialog.onDismiss()");

                if (disposed) return;

                // Removes the picker fragment from its container once the dialog is gone.
                Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);
                if (fragment != null) {
                    fragmentManager.beginTransaction().remove(fragment).commit();
                }

                NewLandscapesGuide.this.dialog = null;
                // Once the organizer's opening is scheduled the guide goes on to its HUD message.
                if (!organizerOpenScheduled) finish();
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Back or an outside tap cancels the dialog, and that counts as accepting the
                // default landscape. The dismiss listener that follows then sees the schedule flag
                // set.
                if (disposed) return;

                acceptDialog();
            }
        });

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Debug.log("NewLandscapesGuide, dialog.onShow()");

                // The callback can arrive after the activity is gone. This is reported and the
                // view model is not touched.
                if (host.getFragment().isActivityDestroyed()) {
                    Crashlytics.logException(new IllegalStateException("dialog.onShow() called after parent Activity destroyed"));
                    return;
                }

                Fragment fragment = host.getFragment().getFragmentManager().findFragmentById(R.id.fragment_container);
                // The view model is scoped to the picker fragment, the same instance
                // findDefaultLandscapeId reads later.
                final NewLandscapeViewModel viewModel = ViewModelProviders.of(fragment).get(NewLandscapeViewModel.class);
                viewModel.getSelectedItem().observe(fragment, new Observer<LandscapeItem>() {
                    @Override
                    public void onChanged(LandscapeItem item) {
                        dialog.dismiss();
                        selectedLandscapeId = item.id;
                        String type = item.type;

                        // Inside the Condition, item is the inherited field for the category being
                        // tested. It shadows the outer parameter, so this finds the category whose
                        // type matches the picked item's type.
                        LandscapeCategory category = CollectionUtil.find(viewModel.getCategories().getValue(), new CollectionUtil.Condition<LandscapeCategory>() {
                            @Override
                            protected boolean condition() {
                                return item.type.equals(type);
                            }
                        });
                        // No matching category counts as not new.
                        isNewCategory = category != null && category.type.equals("newww");
                        scheduleOrganizerOpen();
                    }
                });

                viewModel.getCategories().observe(fragment, new Observer<List<LandscapeCategory>>() {
                    @Override
                    public void onChanged(List<LandscapeCategory> list) {
                        // No categories means nothing to offer. Dismissing with nothing scheduled
                        // finishes the guide.
                        if (list.isEmpty()) {
                            dialog.dismiss();
                            return;
                        }

                        okButton.setEnabled(true);
                    }
                });

                // check for already loaded data
                List<LandscapeCategory> categories = viewModel.getCategories().getValue();
                // Covers a list that was loaded before these observers were attached. An empty
                // list closes the dialog the same way.
                if (categories != null) {
                    okButton.setEnabled(true);
                    if (categories.isEmpty()) {
                        dialog.dismiss();
                    }
                }
            }
        });

        // Kept so doFinish can cancel a dialog that is still open.
        this.dialog = dialog;
        dialog.show();
    }

    private void acceptDialog() {
        // May be null when no categories are loaded.
        selectedLandscapeId = findDefaultLandscapeId();
        isNewCategory = true;
        scheduleOrganizerOpen();
    }

    private String findDefaultLandscapeId() {
        Fragment fragment = host.getFragment().getFragmentManager().findFragmentById(R.id.fragment_container);
        NewLandscapeViewModel viewModel = ViewModelProviders.of(fragment).get(NewLandscapeViewModel.class);
        return viewModel.getDefaultLandscapeId();
    }

    private void scheduleOrganizerOpen() {
        // Set before posting so that a dismiss arriving in between does not finish the guide.
        organizerOpenScheduled = true;
        getApp().thread.post(new Runnable() {
            @Override
            public void run() {
                if (isDisposed()) {
                    return;
                }

                openLandscapeOrganizer();
            }
        });
    }

    private void openLandscapeOrganizer() {
        final MainFragment fragment = host.getFragment();
        App app = fragment.getApp();

        LocationManager locationManager = HostController.getInstance().getModel().getLocationManager();
        // The organizer is opened for the home location, so it is selected first if another
        // location is current.
        if (!Location.ID_HOME.equals(locationManager.getSelectedId()))
            app.selectLocation(Location.ID_HOME, true);

        MessageQueue queue = app.getMainController().screen.getHud().getMessageQueue();
        MessageTask task = new MessageTask(queue);

        task.setText(Localizer.localize("New landscapes added"));

        task.mode = MessageTask.DEFAULT_MODE;

        task.action = new Runnable() {
            @Override
            public void run() {
                // The organizer opens on the main thread. complete() below runs first, and the
                // posted block skips its work if the guide is disposed by the time it runs.
                Platform.getInstance().mainThreadController.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isDisposed()) {
                            return;
                        }

                        Platform.getInstance().analytics.logEvent("new_landscapes_open_organizer", null);

                        LocationManager locationManager = HostController.getInstance().getModel().getLocationManager();
                        // Every landscape of the fixed home location is marked notified before the
                        // organizer opens.
                        locationManager.markAllLandscapesNotified(locationManager.getFixedHomeId());

                        Bundle args = new Bundle();
                        // Both values were set by the dialog path, or keep their defaults (null
                        // and false) when the dialog was skipped.
                        args.putString("extra_scroll_to_landscape", selectedLandscapeId);
                        args.putBoolean("extra_scroll_to_middle", isNewCategory);
                        args.putBoolean("extra_scroll_to_selected", false);

                        fragment.openOrganizer(args);
                    }
                });
                complete();
            }
        };

        task.start();
    }
}
