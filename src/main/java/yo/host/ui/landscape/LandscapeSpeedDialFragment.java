/*
 * Drives the organizer's speed-dial button and its tutorial hints from the shared organizer view
 * model. createView wires up the speed dial found in the activity layout and forwards its action
 * and main-button clicks to the view model. It also observes FabState, which rebuilds and opens or
 * closes the dial, and HintState, which shows or tears down the hints. Three hint layers are held
 * in fields: a showcase, a main pointer overlay and a child-button overlay. The two overlay fields
 * are null when not shown, and their methods check this before showing a second copy.
 */
package yo.host.ui.landscape;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.leinardi.android.speeddial.SpeedDialOverlayLayout;
import com.leinardi.android.speeddial.SpeedDialView;

import java.util.ArrayList;
import java.util.List;

import rs.lib.Debug;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.Localizer;
import yo.app.R;
import yo.host.ui.landscape.organizer.LandscapeOrganizerViewModel;
import yo.host.ui.landscape.state.data.flags.FabState;
import yo.host.ui.landscape.state.data.flags.HintState;
import yo.lib.android.BaseFragment;
import yo.lib.skyeraser.ui.hint.HintPointer;

public class LandscapeSpeedDialFragment extends BaseFragment {
    private LandscapeOrganizerViewModel viewModel;
    private SpeedDialView speedDialView;
    /**
     * Set by showSpeedDialShowcase and set back to null by its second listener callback or when
     * hints are hidden.
     */
    private f.a.a.a.f_2 showcaseView;
    /**
     * Non-null exactly while the child-button hints are up; while it is set, updateTutorialState
     * ignores a visible state.
     */
    private TutorialOverlay childButtonsOverlay;
    /**
     * Holds a single pointer at the speed dial; dismissTutorialThen relies on that first item.
     */
    private TutorialOverlay mainOverlay;

    public LandscapeSpeedDialFragment() {
        super();
        setTag("SpeedDialFragment");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The overlay and the speed dial are looked up in the activity's layout, not in this
        // fragment's inflated view, so the activity must already contain them.
        SpeedDialOverlayLayout overlay = getActivity().findViewById(R.id.speedDialOverlay);

        // bind view model
        viewModel = ViewModelProviders.of(getParentFragment()).get(LandscapeOrganizerViewModel.class);

        speedDialView = getActivity().findViewById(R.id.speedDial);
        speedDialView.setMainFabOpenedBackgroundColor(ContextCompat.getColor(getActivity(), R.color.fab_color));
        speedDialView.setMainFabClosedBackgroundColor(ContextCompat.getColor(getActivity(), R.color.fab_color));
        speedDialView.setOverlayLayout(overlay);
        speedDialView.setOnActionSelectedListener(new SpeedDialView.OnActionSelectedListener() {
            @Override
            public boolean onActionSelected(SpeedDialActionItem actionItem) {
                // These action ids match the ones added in updateSpeedDial; the Browse action
                // opens help.
                switch (actionItem.getId()) {
                    case R.id.camera:
                        viewModel.onCameraClick();
                        break;
                    case R.id.device_gallery:
                        viewModel.onBrowseForPhoto();
                        break;
                    case R.id.browse:
                        viewModel.openHelp();
                        break;
                }
                return false;
            }
        });

        // Replaces the main button's click so that it toggles edit mode; opening the dial is left
        // to FabState updates in updateSpeedDial.
        speedDialView.getMainFab().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewModel.toggleEditMode();
            }
        });

        speedDialView.setOnChangeListener(new SpeedDialView.OnChangeListener() {
            @Override
            public boolean onMainActionSelected() {
                return false;
            }

            @Override
            public void onToggleChanged(boolean opened) {
                // Fires on both opening and closing. The child hints are posted, so they are built
                // on a later pass of the message queue rather than inside the toggle callback.
                if (shouldShowChildTutorial()) {
                    speedDialView.post(new Runnable() {
                        @Override
                        public void run() {
                            showChildTutorial();
                        }
                    });
                }
                viewModel.onVisibilityChanged(opened);
            }
        });

        viewModel.getFabState().observe(this, new Observer<FabState>() {
            @Override
            public void onChanged(FabState state) {
                updateSpeedDial(state);
            }
        });

        viewModel.getHintState().observe(this, new Observer<HintState>() {
            @Override
            public void onChanged(HintState state) {
                updateTutorialState(state);
            }
        });

        // Requests a fresh FabState now that the observer is registered.
        viewModel.updateFabState();

        return inflater.inflate(R.layout.speed_dial_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The view model is notified on every resume, not only the first.
        viewModel.onStart();
    }

    /**
     * Whether the child-button tutorial should be shown now.
     */
    private boolean shouldShowChildTutorial() {
        if (childButtonsOverlay != null) {
            // tutorial for child buttons is already on, do not create another one
            return false;
        }

        HintState hintState = viewModel.getHintState().getValue();
        if (hintState == null) {
            return false;
        }

        // Child hints follow only after the main hint has been seen, and only one child overlay
        // exists at a time.
        return hintState.isSeen;
    }

    private void updateSpeedDial(FabState state) {
        // A null state leaves visibility as it was but still closes the dial.
        if (state != null) {
            speedDialView.setVisibility(state.isVisible ? View.VISIBLE : View.GONE);
        }
        if (state == null || !state.isExpanded) {
            speedDialView.close();
            return;
        }

        // Items are rebuilt for each expanded state, in the order Browse, Photos, Camera. For
        // example, with document picking off and both others on, the dial gets Photos then Camera.
        speedDialView.clearActionItems();

        if (state.canPickDocument) {
            speedDialView.addActionItem(new SpeedDialActionItem.Builder(R.id.browse, R.drawable.ic_folder_white)
                    .setLabel(Localizer.localize("Browse"))
                    .setFabBackgroundColor(ContextCompat.getColor(getActivity(), R.color.fab_color))
                    .create()
            );
        }

        if (state.openEnabled) {
            speedDialView.addActionItem(new SpeedDialActionItem.Builder(R.id.device_gallery, R.drawable.ic_photo_library)
                    .setLabel(Localizer.localize("Photos"))
                    .setFabBackgroundColor(state.openColor)
                    .create()
            );
        }

        if (state.cameraEnabled) {
            speedDialView.addActionItem(new SpeedDialActionItem.Builder(R.id.camera, R.drawable.ic_photo_camera)
                    .setLabel(Localizer.localize("Camera"))
                    .setFabBackgroundColor(state.cameraColor)
                    .create()
            );
        }

        HintState hintState = viewModel.getHintState().getValue();
        // The dial opens at once unless a seen hint is still visible; in that case the main
        // pointer is hidden first.
        if (hintState == null || !hintState.isVisible || !hintState.isSeen) {
            speedDialView.open(true);
            return;
        }

        // intermediate step, dismiss main overlay (if still shown), then open speed dial
        dismissTutorialThen(new Runnable() {
            @Override
            public void run() {
                speedDialView.open(true);
            }
        });

    }

    private void updateTutorialState(HintState state) {
        // While child hints are up, a visible state changes nothing. A hidden or null state tears
        // down every hint layer.
        if (childButtonsOverlay != null || state == null || !state.isVisible) {
            if (state == null || !state.isVisible) {
                // we dismiss child tutorial
                if (childButtonsOverlay != null) {
                    childButtonsOverlay.hideItems();
                    childButtonsOverlay = null;
                }


                // we dismiss showcase
                if (showcaseView != null) {
                    showcaseView.b();
                    showcaseView = null;
                }

                // and remove pointer
                dismissTutorial();
            }

            return;
        }

        // A new hint shows the showcase and the main pointer together, and a seen hint waits for
        // the dial toggle. Any other state does nothing.
        if (state.isNew) {
            showSpeedDialShowcase(null);
            showMainTutorial();
            return;
        } else if (state.isSeen) {
            // main tutorial is already shown, children overlay is shown when speed dial is toggled
            return;
        }

    }

    private void showMainTutorial() {
        // Prevents a second pointer while one is already up.
        if (mainOverlay != null) {
            return;
        }

        mainOverlay = new TutorialOverlay();
        mainOverlay.items.add(new HintPointer(speedDialView));
        mainOverlay.showItems();
    }

    private void dismissTutorial() {
        dismissTutorialThen(null);
    }

    private void dismissTutorialThen(Runnable onDismissed) {
        // With no main overlay there is nothing to wait for, so the callback runs at once.
        if (mainOverlay == null) {
            if (onDismissed != null) {
                onDismissed.run();
            }
            return;
        }

        // The callback is registered once on the first pointer's hidden event before hiding
        // starts, so it runs after the pointer is gone. The field is cleared right away so later
        // calls see no overlay.
        mainOverlay.items.get(0).onHidden.addOnce(new EventListener() {
            @Override
            public void onEvent(Object event) {
                handleEvent((Event) event);
            }

            private void handleEvent(Event e) {
                if (onDismissed != null) {
                    onDismissed.run();
                }
            }
        });

        mainOverlay.hideItems();
        mainOverlay = null;
    }

    private void showSpeedDialShowcase(Runnable onShown) {
        // The builder targets the speed dial with a translucent grey overlay. Its first listener
        // callback logs and runs onShown; the second clears the field.
        int overlayColor = ContextCompat.getColor(getActivity(), R.color.radar_grey_transparent);

        showcaseView = new f.a.a.a.f_2.a_2(getActivity())
                .a(speedDialView)
                .a(overlayColor)
                .a(true)
                .b(true)
                .a(new f.a.a.a.e_2() {
                    @Override
                    public void a(f.a.a.a.f_2 showcaseView) {
                        Debug.log("SpeedDialFragment", "onShowcaseDisplayed");
                        if (onShown != null) {
                            onShown.run();
                        }
                    }

                    @Override
                    public void b(f.a.a.a.f_2 showcaseView) {
                        Debug.log("SpeedDialFragment", "onShowcaseDismissed");
                        LandscapeSpeedDialFragment.this.showcaseView = null;
                    }
                })
                .a();

        showcaseView.a(getActivity());
    }

    private void showChildTutorial() {
        childButtonsOverlay = new TutorialOverlay();
        // The hinted actions, Photos and Camera, are found by their ids; a hidden one gets no pointer.
        for (int id : new int[]{R.id.device_gallery, R.id.camera}) {
            View action = speedDialView.findViewById(id);
            if (action != null) childButtonsOverlay.items.add(new HintPointer(action));
        }
        childButtonsOverlay.showItems();
    }


    /**
     * Groups hint pointers so they are shown or hidden together.
     */
    private static class TutorialOverlay {
        public List<HintPointer> items = new ArrayList<>();

        public void showItems() {
            for (HintPointer item: items) {
                item.show();
            }
        }

        public void hideItems() {
            for (HintPointer item: items) {
                item.hide();
            }
        }
    }
}
