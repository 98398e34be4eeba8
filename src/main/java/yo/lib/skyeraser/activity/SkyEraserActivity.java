/*
 * Drives the sky-eraser editing flow. It reads the launching intent's action, turns the chosen
 * photo or landscape into a LandscapeSource held in photoData, and switches between landscape,
 * editor and properties screens through ScreenRouter. Fragments call back through the requester,
 * toolbar and settings interfaces to get loaded photo data, start a save, move to another step, or
 * read and write boolean flags. A resolved result is parked in pendingResult and turned into a
 * first screen by handlePendingResult, either at once or from onPostResume. Finishing hands the
 * caller a file Uri plus the collected flags, and popping the last back-stack entry finishes the
 * activity.
 */
package yo.lib.skyeraser.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.List;

import rs.lib.Platform;
import rs.lib.Debug;
import rs.lib.locale.Localizer;

import yo.lib.R;
import yo.lib.android.BaseActivity;
import yo.lib.skyeraser.core.LandscapeFiles;
import yo.lib.skyeraser.core.LandscapeSource;
import yo.lib.skyeraser.core.PhotoStore;
import yo.lib.skyeraser.core.SaveLandscapeTask;
import yo.lib.skyeraser.api.PhotoDataRequester;
import yo.lib.skyeraser.data.loader.PhotoDataLoader;
import yo.lib.skyeraser.util.WindowUtils;
import yo.lib.skyeraser.util.Logger;
import yo.lib.skyeraser.util.DiscoveryUtils;
import yo.lib.skyeraser.util.MainThreadRunner;
import yo.lib.skyeraser.ui.preview.ToolbarActionListener;
import yo.lib.skyeraser.ui.preview.BooleanSettings;
import yo.lib.skyeraser.ui.preview.BackStackListener;
import yo.lib.skyeraser.ui.preview.EditorFragment;
import yo.lib.skyeraser.ui.view.ProgressView;
import yo.lib.skyeraser.ui.navigation.ScreenRouter;
import yo.lib.yogl.stage.landscape.LandscapeInfo;
import yo.lib.yogl.stage.landscape.LandscapeInfoCollection;

public class SkyEraserActivity extends BaseActivity implements FragmentManager.OnBackStackChangedListener, PhotoDataRequester,
        ToolbarActionListener, BooleanSettings, BackStackListener{
    /**
     * Set only by updateCopyFlag, when the source is not custom; handlePendingResult reads it to
     * decide whether the local path is added to discovery.
     */
    private boolean needsLocalCopy;
    /**
     * Static, so a caller can set it before launching; openFromUri reads it when the open-any
     * action arrives with openAnyDirect set.
     */
    public static Uri pendingUri;
    public static boolean openAnyDirect;
    /**
     * Non-null while a save runs: saveLandscape refuses a second save, onSaveInstanceState records
     * it, and onContentUnloaded defers releasing photoData until it ends.
     */
    private SaveLandscapeTask saveTask;
    /**
     * Callbacks waiting on the single photo loader; each is added at most once, and the list is
     * cleared after all are notified.
     */
    private List<PhotoDataCallback> photoDataListeners = new ArrayList<>(2);
    /**
     * Flags written by setBoolean; copied into every result intent and read back by getBoolean
     * when the launch intent lacks the key.
     */
    private Bundle resultExtras;
    private LandscapeFiles photoIntentHandler;
    /**
     * Overwritten by every saveLandscape call, even while a save runs, so only the latest caller
     * hears about completion.
     */
    private LandscapeFiles.DoneCallback saveCallback;
    /**
     * True from starting loader 1 until onPhotoLoaded; later requests then just join the listener
     * list.
     */
    private boolean loadingPhoto;
    private LandscapeSource photoData;
    /**
     * Result waiting to be routed to a first screen; handlePendingResult clears it, so
     * onPostResume routes it only once.
     */
    private LandscapeFiles.IntentResult pendingResult;
    private ProgressView progressView;
    private Toolbar toolbar;
    private PhotoStore photoStore;
    /**
     * From the "discovery" extra; only gates analytics events here.
     */
    public boolean discovery;

    public SkyEraserActivity() {
        super(Localizer.onLocaleChange);
    }

    @Override
    protected void initContent(final Bundle savedInstanceState) {
        Intent intent = getIntent();
        discovery = intent.getBooleanExtra("discovery", false);
        if (discovery) {
            Platform.getInstance().analytics.logEvent("dse_on_create", new Bundle());
        }

        setContentView(R.layout.sky_eraser_main);
        progressView = findViewById(R.id.progress_container);

        // Created before any routing, because screens may call setBoolean or getBoolean as soon as
        // they start.
        resultExtras = new Bundle();

        toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back);


        // The handler must exist before the routing below, since the pick intent, intent
        // resolution and processResult all go through it.
        initIntentHandler(savedInstanceState);

        // Lets onBackStackChanged finish the activity when the last screen is popped.
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        // Routing runs only on first creation; after recreation the fragment manager restores the
        // screens, and only photoData is read back from the saved state.
        if (savedInstanceState == null) {
            if ("action_open_any".equals(intent.getAction())) {
                try {
                    // Opening directly from pendingUri skips the picker.
                    if (openAnyDirect) {
                        openFromUri();
                    } else {
                        // Request code 100 matches the code that openNewPhoto and openFromUri pass
                        // to processResult, so all three paths share one result handler.
                        startActivityForResult(photoIntentHandler.createPickIntent(), 100);
                    }
                } catch (Exception e) {
                    // Covers both branches, for example when no app can handle the pick intent.
                    Toast.makeText(this, "Install gallery app", Toast.LENGTH_SHORT).show();
                }
            }else if ("ACTION_OPEN_LANDSCAPE.yo.skyeraser.activity".equalsIgnoreCase(intent.getAction())) {
                openLandscape();
            }else if ("yo.skyeraser.activity.ACTION_OPEN_PHOTO_DATA".equalsIgnoreCase(intent.getAction())) {
                openPhotoData();
            }else if ("yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO".equalsIgnoreCase(intent.getAction())) {
                openNewPhoto();
            }else if ("yo.skyeraser.activity.ACTION_OPEN_PROPERTIES".equalsIgnoreCase(intent.getAction())) {
                openProperties();
            }else {
                // A null or unknown action has nothing to open.
                finish();
            }
        } else {
            photoData = savedInstanceState.getParcelable("extra_photo_data");
            // A save was running when state was saved; the old instance left photoData to be
            // released when that task ends, so this instance closes instead of editing.
            if (savedInstanceState.getBoolean("extra_is_saving", false)) {
                finish();
                return;
            }
        }

        WindowUtils.setupEdgeToEdge(this, (ViewGroup) getWindow().getDecorView(), true, false);

        photoStore = PhotoStore.from(getApplicationContext());
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Marking the data modified makes a restored instance and onContentUnloaded treat the mask
        // as changed work to keep.
        boolean requiresBackup = hasUnsavedChanges();
        Logger.debug("SkyEraserActivity", "onSaveInstanceState: requiresBackup=%b", requiresBackup);
        if (requiresBackup) {
            photoData.modified = true;
        }

        outState.putParcelable("extra_photo_data", photoData);
        outState.putBoolean("extra_is_saving", (saveTask != null));
    }

    private boolean hasUnsavedChanges() {
        EditorFragment fragment = findEditorFragment();
        return fragment != null && fragment.hasUnsavedChanges();
    }

    @Override
    protected void onContentUnloaded() {
        Logger.debug("SkyEraserActivity", "doDestroy");


        // Three cases: a running save takes over the release, a modified mask is written to
        // photoStore and dropped while photoData is kept, and anything else is released.
        if (photoData != null) {
            if (saveTask != null) {
                // Replaces the task's listener, so the earlier saveCallback is not called; the
                // data is released only when the save finishes.
                saveTask.setListener(new LandscapeFiles.DoneCallback() {
                    @Override
                    public void onDone() {
                        photoData.release();
                        photoData = null;
                    }
                });
                saveTask = null;
                return;
            }

            // Only the mask bitmap is freed here; photoData itself stays, so it can still be saved
            // into the outgoing state.
            if (photoData.mask != null && photoData.modified) {
                photoStore.save("mask", photoData.mask);
                photoData.clearMask();
                photoData.mask = null;
            } else {
                photoData.release();
                photoData = null;
            }
        }
    }



    /**
     * The extra already carries a ready LandscapeSource, so no local copy is needed and routing
     * starts at once, with pendingResult left null.
     */
    private void openPhotoData() {
        photoData = getIntent().getParcelableExtra("extra_photo_data");
        needsLocalCopy = false;

        handlePendingResult();
    }

    private void openProperties() {
        openLandscape();
    }

    /**
     * Resolves the launch intent on a background thread with loader id 2, showing progress until
     * the result arrives.
     */
    private void openLandscape() {
        final Intent intent = getIntent();
        showProgress();
        getSupportLoaderManager().initLoader(2, null, new LoaderManager.LoaderCallbacks<LandscapeFiles.IntentResult>() {

            @Override
            public Loader<LandscapeFiles.IntentResult> onCreateLoader(int id, Bundle args) {
                Context context = getApplicationContext();
                return new AsyncTaskLoader<LandscapeFiles.IntentResult>(context) {

                    @Override
                    public LandscapeFiles.IntentResult loadInBackground() {
                        return loadLandscape();
                    }

                    @Override
                    protected void onStartLoading() {
                        // Loads on every start, because this loader keeps no cached result.
                        forceLoad();
                    }

                    public LandscapeFiles.IntentResult loadLandscape() {
                        Logger.info("SkyEraserActivity", "onOpenLandscape: ...");
                        return photoIntentHandler.resolveIntent(intent);
                    }
                };
            }

            @Override
            public void onLoadFinished(Loader<LandscapeFiles.IntentResult> loader, LandscapeFiles.IntentResult result) {
                // Destroyed right away so that this one-shot result is not delivered again.
                getSupportLoaderManager().destroyLoader(loader.getId());
                hideProgress();
                if (!result.isSuccess()) {
                    finish();
                    return;
                }
                // Routing starts here instead of waiting for onPostResume, and handlePendingResult
                // then clears pendingResult.
                photoData = new LandscapeSource(result.getInfo(), result.source);
                updateCopyFlag();
                pendingResult = result;

                handlePendingResult();
            }

            @Override
            public void onLoaderReset(Loader<LandscapeFiles.IntentResult> loader) {
            }
        });
    }

    private void showProgress() {
        progressView.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        progressView.setVisibility(View.GONE);
    }

    /**
     * Treats the launch intent as if the picker had returned it with RESULT_OK; routing then waits
     * for onPostResume, which sees pendingResult set.
     */
    private void openNewPhoto() {
        if (discovery) {
            Platform.getInstance().analytics.logEvent("dse_open_new_photo", new Bundle());
        }

        LandscapeFiles.IntentResult result = photoIntentHandler.processResult(100, Activity.RESULT_OK, getIntent());
        if (!result.isSuccess()) {
            finish();
            return;
        }

        photoData = new LandscapeSource(result.getInfo(), result.source);
        updateCopyFlag();
        pendingResult = result;
    }

    /**
     * Only ever sets the flag; once set for a non-custom source, it stays set.
     */
    private void updateCopyFlag() {
        if (photoData != null && !photoData.isCustom()) {
            needsLocalCopy = true;
        }
    }

    private void initIntentHandler(Bundle savedState) {
        photoIntentHandler = new LandscapeFiles(this);
    }

    /**
     * The editor gets the first chance to consume back, for example to leave a sub-mode, before
     * the default handling runs.
     */
    @Override
    protected void defaultBackPressed() {
        Debug.log("SkyEraserActivity", "doBackPressed");
        EditorFragment fragment = findEditorFragment();
        boolean consumed = fragment != null && fragment.handleBackPressed();

        if (!consumed) {
            super.defaultBackPressed();
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        EditorFragment fragment = findEditorFragment();
        if (fragment != null) {
            fragment.setWindowFocus(hasFocus);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The up arrow acts like back for the editor; otherwise it pops one screen, and
            // popping the last one finishes the activity through onBackStackChanged.
            case android.R.id.home:
                EditorFragment editor = findEditorFragment();
                if (editor != null && editor.handleBackPressed()) {
                    return true;
                }
                getSupportFragmentManager().popBackStack();

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns null whenever the back stack is empty, even if a fragment is attached; otherwise
     * scans from the end of the fragment list, so the last-listed editor wins.
     */
    private EditorFragment findEditorFragment() {
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
        if (backStackEntryCount == 0) {
            return null;
        }
        for (int i = fragmentList.size() - 1; i >= 0; i--) {
            Fragment fragment = fragmentList.get(i);
            if (fragment instanceof EditorFragment) {
                return (EditorFragment) fragment;
            }
        }
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Source codes pick the next step: 1, 2 and 8 open editor variants, 10 opens properties, 3
     * depends on whether the landscape is custom, 5 returns the result, 7 finishes, and 4 and 6
     * are ignored; any other code throws.
     */
    @Override
    public void onAccept(int source) {
        switch (source) {
            case 1:
                ScreenRouter.showEditorScreen(getSupportFragmentManager(), true);
                break;
            case 2:
                ScreenRouter.showEditorScreen(getSupportFragmentManager(), false, true, false);
                break;
            case 3: {
                // photoData must already be set when a screen reports code 3.
                if (photoData.isCustom()) {
                    ScreenRouter.showLandscapeScreen(getSupportFragmentManager(), false);
                } else {
                    returnPhotoResult();
                }
                break;
            }
            case 8:
                ScreenRouter.showEditorScreen(getSupportFragmentManager(), true, false);
                break;
            case 10:
                ScreenRouter.showPropertiesScreen(getSupportFragmentManager(), true);
                break;
            case 5:
                returnPhotoResult();
                break;
            case 4:
                //do nothing
                break;
            case 6:
                //do nothing
                break;
            case 7:
                finish();
                break;
            default:
                throw new UnsupportedOperationException("Unknown source has called onAccept method. Src code: " + source);
        }
    }

    /**
     * The landscape screen's steps (PreviewFragment): 1 the preview, 2 pan and crop.
     */
    @Override
    public void navigate(int step) {
        // Step 2 passes true as the last flag, which opens the pan-and-crop variant.
        ScreenRouter.showLandscapeScreen(getSupportFragmentManager(), true, false, false, step == 2);
    }

    /**
     * The source code is ignored; one entry is popped, and if it was the last, onBackStackChanged
     * finishes the activity.
     */
    @Override
    public void onClose(int src) {
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onDone() {
        returnPhotoResult();
    }

    @Override
    public void setBoolean(String name, boolean flag) {
        resultExtras.putBoolean(name, flag);
    }

    /**
     * Launch-intent extras take priority: if the intent holds param_remove_source=false and
     * setBoolean later stores true, this still returns false.
     */
    @Override
    public boolean getBoolean(String name, boolean defaultValue) {
        if (getIntent() != null
                && getIntent().getExtras() != null
                && getIntent().getExtras().containsKey(name)){
            return getIntent().getExtras().getBoolean(name);
        }
        else {
            return resultExtras.getBoolean(name, defaultValue);
        }
    }

    private void returnPhotoResult() {
        Intent intent = new Intent();

        String localPath = photoData.info.getLocalPath();
        if (TextUtils.isEmpty(localPath)) {
            finishWithResult(intent, Activity.RESULT_CANCELED);
            return;
        }

        Uri uri = Uri.parse("file://" + localPath);
        intent.setData(uri);

        // A null editor just omits the "extra_has_changes" extra.
        EditorFragment fragment = findEditorFragment();
        //editor may be not initialized
        if (fragment != null) {
            intent.putExtra("extra_has_changes", fragment.hasChanges());
        }


        // A custom landscape is registered in the shared collection under the Uri string,
        // replacing any earlier entry for that key, and it carries the current manifest.
        if (photoData.isCustom())
        {
            LandscapeInfoCollection items = LandscapeInfoCollection.geti();
            String lid = uri.toString();
            LandscapeInfo oldInfo = items.get(lid);
            if (oldInfo != null)
            {
                items.remove(lid);
            }
            LandscapeInfo info = new LandscapeInfo(lid);
            info.setManifest(photoData.info.getManifest());
            LandscapeInfoCollection.geti().put(info);
        }

        finishWithResult(intent, Activity.RESULT_OK);
    }

    private void finishWithResult(Intent intent, int resultCode) {
        Logger.debug("SkyEraserActivity", "finishWithResult");
        // Flags collected through setBoolean are added to every result, whether it is OK or
        // canceled.
        putResultExtras(intent);

        setResult(resultCode, intent);
        finish();
    }

    private void putResultExtras(Intent result) {
        result.putExtras(resultExtras);
    }

    /**
     * Results are ignored while isReady() is false; an unsuccessful result finishes the activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isReady()) {
            return;
        }

        LandscapeFiles.IntentResult result = photoIntentHandler.processResult(requestCode, resultCode, data);
        if (!result.isSuccess()) {
            finish();
            return;
        }

        photoData = new LandscapeSource(result.getInfo(), result.source);
        updateCopyFlag();
        // onPostResume runs after this callback, so the parked result is routed there.
        pendingResult = result;
    }



    @Override
    public LandscapeFiles getPhotoIntentHandler() {
        return photoIntentHandler;
    }

    /**
     * Repeated callbacks are ignored, and callers that arrive during a load just join it, so
     * rotation and requiresMask come only from the request that started the load.
     */
    @Override
    public void requestPhotoData(final int rotation, final boolean requiresMask, final PhotoDataCallback callback) {
        Logger.debug("SkyEraserActivity", "requestPhotoData: loading=%b, rotation=%d, requiresMask=%b", loadingPhoto, rotation, requiresMask);
        int i = photoDataListeners.indexOf(callback);
        if(i!=-1) {
            Logger.debug("SkyEraserActivity", "requestPhotoData: already listening");
            return;
        }
        photoDataListeners.add(callback);

        if (loadingPhoto) {
            Logger.debug("SkyEraserActivity", "requestPhotoData: already loading");
            return;
        }

        Logger.debug("SkyEraserActivity", "requestPhotoData: loading ...");

        loadingPhoto = true;
        // initLoader reuses an existing loader with the same id, which is why onPhotoLoaded
        // destroys loader 1 before the next request.
        getSupportLoaderManager().initLoader(1, null, new LoaderManager.LoaderCallbacks<LandscapeSource>() {
            @Override
            public Loader<LandscapeSource> onCreateLoader(int id, Bundle args) {
                PhotoDataLoader loader = new PhotoDataLoader(getApplicationContext());
                // The loader gets the photoData held when it is created.
                loader.setPhotoData(photoData);
                loader.setRotation(rotation);
                loader.setRequiresMask(requiresMask);
                return loader;
            }

            @Override
            public void onLoadFinished(Loader<LandscapeSource> loader, LandscapeSource photoData) {
                Logger.debug("SkyEraserActivity", "onLoadFinished: %s", photoData);
                onPhotoLoaded(photoData);
            }

            @Override
            public void onLoaderReset(Loader<LandscapeSource> loader) {
            }
        });
    }

    /**
     * A null result logs the launch action and data, shows a localized error and finishes, and the
     * waiting callbacks are not called.
     */
    private void onPhotoLoaded(LandscapeSource photoData) {

        getSupportLoaderManager().destroyLoader(1);
        loadingPhoto = false;
        if (photoData == null) {
            Debug.error("loadPhotoOrLandscapeError", "action=" + getIntent().getAction() + ",data=" + getIntent().getData());
            Toast.makeText(this, Localizer.localize("Error"), Toast.LENGTH_SHORT).show();
            finish();

            return;
        }

        // Callbacks get the loaded object itself, while getPhotoData returns the activity's merged
        // copy.
        mergePhotoData(photoData);
        for(PhotoDataCallback callback : photoDataListeners) {
            callback.onPhotoData(photoData);
        }
        // Clearing after the loop lets the same callbacks request again later and start a fresh
        // load.
        photoDataListeners.clear();
    }

    /**
     * Only one save runs at a time; its completion clears saveTask before notifying, so a new save
     * can start from inside the callback.
     */
    @Override
    public void saveLandscape(final LandscapeFiles.DoneCallback callback) {
        Logger.debug("SkyEraserActivity", "saveLandscape");
        saveCallback = callback;

        if (saveTask != null) {
            Logger.debug("SkyEraserActivity", "saveLandscape: already running");
            return;
        }

        saveTask = new SaveLandscapeTask(SkyEraserActivity.this, photoData, new LandscapeFiles.DoneCallback() {

            @Override
            public void onDone() {
                saveTask = null;
                if (saveCallback != null) {
                    saveCallback.onDone();
                }
            }
        });
        // Read through getBoolean, so a launch-intent extra outweighs a flag set by a screen.
        saveTask.setDeleteSource(getBoolean("param_remove_source", false));
        saveTask.execute();
    }

    @Override
    public LandscapeSource getPhotoData() {
        return photoData;
    }

    /**
     * The first loaded object is adopted as is; later ones are merged into it.
     */
    public void mergePhotoData(LandscapeSource other) {
        if (photoData == null) {
            photoData = other;
        }else {
            photoData.merge(other);
        }
    }

    /**
     * Feeds pendingUri through the same processResult path as a picker result with request code
     * 100, then posts the screen change so it runs after the current call returns.
     */
    private void openFromUri() {
        Intent intent = new Intent();
        intent.setData(pendingUri);


        final LandscapeFiles.IntentResult result = photoIntentHandler.processResult(100, Activity.RESULT_OK, intent);
        if (!result.isSuccess()) {
            finish();
            return;
        }

        photoData = new LandscapeSource(result.getInfo(), result.source);


        MainThreadRunner.post(new Runnable() {
            @Override
            public void run() {

                // The activity may have started finishing before the posted task runs, and then no
                // screen is opened.
                if (isFinishing()) {
                    return;
                }

                if (openAnyDirect) {
                    ScreenRouter.showEditorScreen(getSupportFragmentManager(),true, true);
                }else {
                    if (result.isLandscape()) {
                        throw new Error("NOT implemented");
                    } else {
                        ScreenRouter.showEditorScreen(getSupportFragmentManager(), true, true, false);
                    }
                }
            }
        });
    }

    @Override
    public void onBackStackChanged() {
        // Zero entries means the last screen was popped, so the activity closes.
        int n = getSupportFragmentManager().getBackStackEntryCount();

        if(n==0)
        {
            finish();
        }

    }

    /**
     * By this point onActivityResult has run and the activity has resumed, so the fragment
     * transactions in handlePendingResult can be committed.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();

        if (pendingResult != null) {
            handlePendingResult();
        }
    }

    /**
     * Needs a non-null photoData. It picks the first screen: custom landscapes open the landscape
     * screen, the properties action opens properties, and any other action goes through the
     * discovery and sky checks below.
     */
    private void handlePendingResult() {


        StringBuilder b = new StringBuilder();
        b.append("handlePendingResult: ");
        Intent intent = getIntent();
        if (intent != null) {
            b.append("action=" + intent.getAction() + ", ");
            b.append("url=" + intent.getData());
        }
        b.append(", photoData ");
        if (photoData != null) {
            b.append(photoData.toString());
        }
        Debug.log("SkyEraserActivity", b.toString());



        if (photoData.isCustom())
        {
            ScreenRouter.showLandscapeScreen(getSupportFragmentManager(), true, true, false);
        }else
        {
        String action = getIntent().getAction();
        if (action != null) {

            boolean handleComplete = false;

            switch (action) {
                case "yo.skyeraser.activity.ACTION_OPEN_PROPERTIES":
                    showPropertiesScreen();
                    handleComplete = true;
                    break;
            }

            if (!handleComplete) {


                if (DiscoveryUtils.isDiscoveryEnabled(this)) {

                    // Only non-custom sources, flagged by updateCopyFlag, are added to discovery.
                    if (needsLocalCopy) {
                        DiscoveryUtils.addToDiscovery(this, photoData.info.getLocalPath());
                    }

                }


                // When the default view wants a sky, extra_select_action, true by default, chooses
                // between the landscape screen and properties; otherwise the landscape screen
                // opens with its extra flags.
                if (photoData.info.getManifest().getDefaultView().wantSky()) {
                    if (getIntent().getBooleanExtra("extra_select_action", true)) {
                        ScreenRouter.showLandscapeScreen(getSupportFragmentManager(), true, true);
                    } else {
                        ScreenRouter.showPropertiesScreen(getSupportFragmentManager(), true, true, true);
                    }
                }else
                {
                    ScreenRouter.showLandscapeScreen(getSupportFragmentManager(), true, true, true, true);
                }

            }
        }
        }

        // Cleared after routing so that onPostResume does not route the same result again.
        pendingResult = null;
    }

    public ProgressView getProgressView() {
        return progressView;
    }

    private void showPropertiesScreen() {
        ScreenRouter.showPropertiesScreen(getSupportFragmentManager(), true, true);
    }


}
