/*
 * Every list, item or category change the view model publishes rebuilds the whole category view
 * tree from the kept category list. Each rebuild cancels the pending Picasso loads of the previous
 * tree's thumbnails. The thumbnail loader's change events trigger a rebuild too. The view model is
 * created in onAttach and initialised in createView before the child fragments are added;
 * observers are registered before the showcase load is asked for. Several view-model events return
 * through the same entry points with an int code: activity results use the request kind as request
 * code, and permission grants and the Restore menu item both go through onDialogButton.
 */
package yo.host.ui.landscape;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rs.lib.event.EventListener;
import rs.lib.geom.Size;
import rs.lib.locale.Localizer;
import yo.app.R;
import yo.host.HostController;
import yo.host.ui.PurchaseLauncher;
import yo.host.ui.landscape.organizer.LandscapeOrganizerViewModel;
import yo.host.ui.landscape.state.data.BooleanOption;
import yo.host.ui.landscape.state.data.LandscapeRequest;
import yo.host.ui.landscape.state.data.PermissionRequest;
import yo.host.ui.landscape.state.data.NamedValue;
import yo.host.ui.landscape.state.data.PagerState;
import yo.host.ui.landscape.state.data.ScrollRequest;
import yo.host.ui.landscape.state.data.ActionModeState;
import yo.host.ui.landscape.state.data.ShowcaseStatus;
import yo.host.ui.landscape.state.data.flags.ItemPosition;
import yo.host.ui.landscape.state.data.flags.ItemUpdate;
import yo.host.ui.landscape.util.LandscapeThumbnailLoader;
import yo.lib.android.BaseFragment;
import yo.lib.android.utils.DeviceInfo;

/**
 * The landscape organizer's screen: the top section, then each category with its landscapes
 * (thumbnail and title; the current one marked), the showcase's load status, and the tutorial
 * link. It shows what the view model publishes and hands it the user's taps, back, saved state,
 * show/hide and rotation. The showcase loads when the screen opens; after an error, Retry loads it.
 * Its children are the top section and the speed dial (Camera, Photos, Browse). It starts the
 * screens the view model asks for (request kinds: 4 open a document, 6 share, 10 a web page, the
 * picker's with their intent), runs its permission requests, shows the action mode over the user's
 * landscapes (long press) with the delete confirmation, and its menu browses and restores them.
 */
public class LandscapeOrganizerFragment extends BaseFragment {
    /**
     * Scoped to this fragment by ViewModelProviders, so the same instance is returned again while
     * the fragment lives.
     */
    private LandscapeOrganizerViewModel viewModel;
    private LandscapeThumbnailLoader thumbnailLoader;
    private ScrollView scrollView;
    private ViewGroup categoriesView;
    private TextView showcaseStatusView;
    private View showcaseRetryButton;
    private View progressView;
    /**
     * The list last shown. It starts empty, so a thumbnail event before the first publish rebuilds
     * nothing.
     */
    private List<LandscapeCategory> categories = Collections.emptyList();
    /**
     * Thumbnail views with a loader request issued. The next rebuild cancels their Picasso
     * requests.
     */
    private final List<ImageView> thumbnailViews = new ArrayList<>();
    /** The locked landscape last tapped: the one the unlock pager is about. */
    private LandscapeItem lockedItem;
    /**
     * At most one pager is shown; every pager event dismisses the previous one.
     */
    private AlertDialog unlockPager;
    /**
     * The newest requester. Only it receives results in onRequestPermissionsResult.
     */
    private PermissionRequester permissionRequester;
    /**
     * Non-null while the contextual bar is shown. onDestroyActionMode clears it.
     */
    private ActionMode actionMode;

    @Override
    public void onAttach(Context context) {
        // the activity binds its result observer to this fragment's view model first
        super.onAttach(context);
        setOptionsMenuEnabled(true);
        viewModel = ViewModelProviders.of(this).get(LandscapeOrganizerViewModel.class);
        // Told after the view model exists, so the view model knows a fragment is attached before
        // initialize runs.
        viewModel.onFragmentAttached();
    }

    @Override
    public void onDetach() {
        // Told before super.onDetach, while the fragment is still attached.
        viewModel.onFragmentDetached();
        super.onDetach();
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.landscape_organizer_fragment, container, false);
        // before the children build their views: they read the arguments through the view model
        viewModel.initialize(getArguments(), savedInstanceState);
        // After a state restore, the child fragment manager recreates the children itself; adding
        // them again would duplicate them.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction().add(R.id.top_section, new LandscapeTopSectionFragment())
                    .add(new LandscapeSpeedDialFragment(), "SpeedDialFragment").commit();
        }

        scrollView = view.findViewById(R.id.scroll);
        categoriesView = view.findViewById(R.id.categories);
        showcaseStatusView = view.findViewById(R.id.showcase_status);
        showcaseRetryButton = view.findViewById(R.id.showcase_retry);
        progressView = view.findViewById(R.id.progress);
        ((TextView) showcaseRetryButton).setText(Localizer.localize("Retry"));
        showcaseRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewModel.onRetryShowcaseLoad();
            }
        });
        TextView tutorialLink = view.findViewById(R.id.tutorial_link);
        tutorialLink.setText(Localizer.localize("How to create a photo landscape"));
        tutorialLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewModel.onTutorialClick(null);
            }
        });

        // Each rebuild reuses this one loader, so its change listener stays registered once per
        // created view.
        thumbnailLoader = new LandscapeThumbnailLoader(getActivity());
        thumbnailLoader.setSize(new Size(getResources().getDimensionPixelSize(R.dimen.landscape_thumb_width),
                getResources().getDimensionPixelSize(R.dimen.landscape_thumb_height)));
        // a thumbnail that was made is shown
        thumbnailLoader.changeEvents.add(new EventListener() {
            @Override
            public void onEvent(Object event) {
                // Redraws from the kept list, so a finished thumbnail appears without a new list
                // from the view model.
                showItems(categories);
            }
        });

        // Observers are in place before the showcase load starts.
        observe();
        viewModel.onLoadShowcase();
        return view;
    }

    private void observe() {
        // Each published list replaces the kept list and the whole view tree.
        viewModel.getLandscapeItems().observe(this, new Observer<List<LandscapeCategory>>() {
            @Override
            public void onChanged(List<LandscapeCategory> list) {
                showItems(list);
            }
        });
        // The position is not used; the whole screen is rebuilt from the kept list.
        viewModel.getItemChanges().observe(this, new Observer<ItemPosition>() {
            @Override
            public void onChanged(ItemPosition position) {
                showItems(categories);
            }
        });
        // The update is not used; the whole screen is rebuilt from the kept list.
        viewModel.getCategoryUpdates().observe(this, new Observer<ItemUpdate>() {
            @Override
            public void onChanged(ItemUpdate update) {
                showItems(categories);
            }
        });
        viewModel.getScrollRequests().observe(this, new Observer<ScrollRequest>() {
            @Override
            public void onChanged(ScrollRequest request) {
                scrollTo(request);
            }
        });
        viewModel.getLoadingState().observe(this, new Observer<BooleanOption>() {
            @Override
            public void onChanged(BooleanOption loading) {
                // The spinner is removed from layout entirely (GONE) when not loading.
                progressView.setVisibility(loading.enabled ? View.VISIBLE : View.GONE);
            }
        });
        viewModel.getShowcaseStatus().observe(this, new Observer<ShowcaseStatus>() {
            @Override
            public void onChanged(ShowcaseStatus status) {
                // Loading gives "Loading..." and hides Retry. Error gives the failure text and
                // shows Retry. Any other status gives empty text and hides Retry.
                showcaseStatusView.setText(status.isLoading() ? Localizer.localize("Loading...")
                        : status.isError() ? Localizer.localize("Landscapes could not be loaded") : "");
                showcaseRetryButton.setVisibility(status.isError() ? View.VISIBLE : View.GONE);
            }
        });
        viewModel.getAlertState().observe(this, new Observer<NamedValue>() {
            @Override
            public void onChanged(NamedValue alert) {
                // The alert's name is the toast's text.
                Toast.makeText(getActivity(), alert.name, Toast.LENGTH_LONG).show();
            }
        });
        viewModel.getPagerEvents().observe(this, new Observer<PagerState>() {
            @Override
            public void onChanged(PagerState state) {
                showUnlockPager(state);
            }
        });
        viewModel.getActivityRequests().observe(this, new Observer<LandscapeRequest>() {
            @Override
            public void onChanged(LandscapeRequest request) {
                startRequest(request);
            }
        });
        viewModel.getPermissionRequests().observe(this, new Observer<PermissionRequest>() {
            @Override
            public void onChanged(final PermissionRequest request) {
                // granted, the view model goes on with the request's code
                permissionRequester = new PermissionRequester(LandscapeOrganizerFragment.this, request.requestCode, new Runnable() {
                    @Override
                    public void run() {
                        viewModel.onDialogButton(request.requestCode);
                    }
                }, null, request.permission, request.rationale);
                // Replaces any earlier requester, so results of an older request would reach this
                // one.
                permissionRequester.requestPermission();
            }
        });
        viewModel.getCategoryIndex().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer index) {
                // Scrolls so that the category's first item (item 0) is shown.
                scrollTo(new ScrollRequest(index, 0));
            }
        });
        viewModel.getActionModeState().observe(this, new Observer<ActionModeState>() {
            @Override
            public void onChanged(ActionModeState flags) {
                showActionMode(flags);
            }
        });
        viewModel.getDeleteConfirmation().observe(this, new Observer<PagerState>() {
            @Override
            public void onChanged(PagerState state) {
                // Cancel only closes the dialog; the view model hears of Delete alone.
                new AlertDialog.Builder(getActivity())
                        .setMessage(state.message)
                        .setPositiveButton(Localizer.localize("Delete"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                viewModel.onDeleteConfirmed();
                            }
                        })
                        .setNegativeButton(Localizer.localize("Cancel"), null)
                        .show();
            }
        });
    }

    /**
     * The kind doubles as the request code, so results come back to the view model through
     * onActivityResult under the same number.
     */
    private void startRequest(LandscapeRequest request) {
        switch (request.kind) {
            case 4:
                startActivityForResult(DeviceInfo.getOpenIntent(), 4);
                break;
            case 6:
                // The view model supplies the extras. The read-URI grant lets the chosen app open
                // content URIs passed in them.
                Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("application/octet-stream").putExtras(request.extras);
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(Intent.createChooser(send, Localizer.localize("Share")), 6);
                break;
            case 10:
                // Kind 10 expects no result, so it is started without a request code.
                startActivity(new Intent(Intent.ACTION_VIEW, request.uri));
                break;
            default:
                // Any other kind carries its ready intent in the extras under EXTRA_INTENT.
                startActivityForResult((Intent) request.extras.getParcelable(Intent.EXTRA_INTENT), request.kind);
        }
    }

    /** The action mode's actions that need one landscape show only while one is selected. */
    private void showActionMode(ActionModeState flags) {
        // finish() runs onDestroyActionMode. There the flags are already inactive, so the
        // selection is not cleared a second time.
        if (!flags.active) {
            if (actionMode != null) actionMode.finish();
            return;
        }
        // An existing mode is reused; only the menu items' visibility is updated. Delete is never
        // hidden here.
        if (actionMode == null) actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
        Menu menu = actionMode.getMenu();
        menu.findItem(R.id.edit).setVisible(flags.editEnabled);
        menu.findItem(R.id.share).setVisible(flags.shareEnabled);
        menu.findItem(R.id.binding).setVisible(flags.bindingEnabled);
    }

    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.landscape_action_mode, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports the menu unchanged; visibility is set directly in
            // showActionMode.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.edit:
                    viewModel.onEditClick();
                    break;
                case R.id.share:
                    viewModel.onShareClick();
                    break;
                case R.id.binding:
                    viewModel.onBindingClick();
                    break;
                case R.id.delete:
                    viewModel.onDeleteClick();
                    break;
            }
            // Any item counts as handled, including ids not listed.
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // This runs both when the user closes the bar and when showActionMode finishes it.
            // Only the first case finds active flags.
            actionMode = null;
            // closed by the user: the selection ends
            ActionModeState flags = viewModel.getActionModeState().getValue();
            if (flags != null && flags.active) viewModel.onClearSelection();
        }
    };

    /**
     * Rebuilds every category and item view, so each rebuild asks the loader again for every
     * thumbnail that has a preview path.
     */
    private void showItems(List<LandscapeCategory> list) {
        categories = list;
        // the thumbnails still loading into the views of the last list are not wanted any more
        for (ImageView view : thumbnailViews) Picasso.with(getActivity()).cancelRequest(view);
        thumbnailViews.clear();
        categoriesView.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        for (LandscapeCategory category : list) {
            View categoryView = inflater.inflate(R.layout.landscape_category, categoriesView, false);
            ((TextView) categoryView.findViewById(R.id.title)).setText(category.title);
            ViewGroup itemsView = categoryView.findViewById(R.id.items);
            // The index is the item's position within its category, not across the whole screen.
            for (int i = 0; i < category.landscapes.size(); i++) {
                itemsView.addView(createItemView(inflater, itemsView, i, category.landscapes.get(i)));
            }
            categoriesView.addView(categoryView);
        }
    }

    private View createItemView(LayoutInflater inflater, ViewGroup parent, final int index, final LandscapeItem item) {
        View view = inflater.inflate(R.layout.landscape_item, parent, false);
        ((TextView) view.findViewById(R.id.title)).setText(item.title);
        view.setSelected(item.isCurrent);
        view.setActivated(item.isPinned);
        ImageView thumbnail = view.findViewById(R.id.thumbnail);
        // checked in the action mode: dimmed
        thumbnail.setAlpha(item.isChecked ? 0.5f : 1f);
        // Without a preview path, the placeholder is set directly; no load is started and the view
        // is not tracked.
        if (item.previewPath == null) {
            thumbnail.setImageResource(R.drawable.landscape_thumb_placeholder);
        } else {
            thumbnailLoader.load(getActivity(), index, item, thumbnail);
            thumbnailViews.add(thumbnail);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recorded before the view model hears of the click, so a pager it opens in
                // response already knows the item.
                if (item.isPinned) lockedItem = item;
                viewModel.onItemClick(index, item);
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The view model decides whether the long press is consumed.
                return viewModel.onItemLongClick(index, item);
            }
        });
        return view;
    }

    /**
     * A category index with no view does nothing. The scroll is posted so it runs after layout,
     * when getLeft and getTop hold real positions.
     */
    private void scrollTo(final ScrollRequest request) {
        final View categoryView = categoriesView.getChildAt(request.category);
        if (categoryView == null) return;
        categoryView.post(new Runnable() {
            @Override
            public void run() {
                HorizontalScrollView itemsScroll = categoryView.findViewById(R.id.items_scroll);
                View itemView = ((ViewGroup) categoryView.findViewById(R.id.items)).getChildAt(request.item);
                int x = itemView == null ? 0 : itemView.getLeft();
                // Centres the item. For example, item left 1500, strip width 1000 and item width
                // 200 give x = 1500 - 400 = 1100.
                if (request.toMiddle && itemView != null) x -= (itemsScroll.getWidth() - itemView.getWidth()) / 2;
                if (request.animate) {
                    scrollView.smoothScrollTo(0, categoryView.getTop());
                    itemsScroll.smoothScrollTo(x, 0);
                } else {
                    scrollView.scrollTo(0, categoryView.getTop());
                    itemsScroll.scrollTo(x, 0);
                }
            }
        });
    }

    /**
     * The unlock pager: the locked landscape is in the full version. Buying it (the purchase flow)
     * selects the landscape once the licence is unlocked; Close leaves the organizer (code 11).
     */
    private void showUnlockPager(PagerState state) {
        // The old pager is always dismissed; an invisible state stops there.
        if (unlockPager != null) unlockPager.dismiss();
        unlockPager = null;
        if (!state.isVisible) return;
        unlockPager = new AlertDialog.Builder(getActivity())
                .setTitle(Localizer.localize("Full Version"))
                .setMessage(Localizer.localize("All landscapes available"))
                .setPositiveButton(Localizer.localize("Get Full Version"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PurchaseLauncher.openPurchase(getActivity());
                        // Checked right after the purchase flow is opened, so the landscape is
                        // handed over only if the licence is already unlocked at that moment.
                        if (lockedItem != null && HostController.getInstance().getModel().getHostState().isUnlocked()) {
                            viewModel.getUnlockedLandscape().setValue(lockedItem.id);
                        }
                    }
                })
                .setNegativeButton(Localizer.localize("Close"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        viewModel.onCloseClick();
                    }
                })
                .create();
        unlockPager.show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.landscape_organizer, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.my_landscapes:
                viewModel.onBrowseLandscapes();
                return true;
            case R.id.restore:
                // Restore goes through the same dialog-button path, with code 2.
                viewModel.onDialogButton(2);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded after super, with the request code that startRequest gave.
        viewModel.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results arriving when nothing was requested are ignored.
        if (permissionRequester != null) permissionRequester.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean isBackHandled() {
        // The view model decides whether back is consumed here.
        return viewModel.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        viewModel.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        viewModel.saveState(outState);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Tells the view model whenever the fragment is hidden or shown again.
        if (hidden) viewModel.onFragmentHidden();
        else viewModel.onFragmentShown();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        viewModel.onOrientationChanged();
    }

    @Override
    public void releaseResources() {
        // The pager is dismissed here so no dialog outlives the fragment's resources.
        if (unlockPager != null) unlockPager.dismiss();
        thumbnailLoader.dispose(false);
        viewModel.onDestroyFragment();
    }
}
