package yo.lib.skyeraser.ui.preview;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import rs.lib.Debug;
import rs.lib.Platform;
import rs.lib.locale.Localizer;
import yo.lib.skyeraser.api.PhotoDataRequester;
import yo.lib.skyeraser.core.LandscapeSource;

/**
 * A screen of the photo-landscape editor, shown in its activity (the host: PhotoDataRequester,
 * ToolbarActionListener, BooleanSettings). Once its view is made the screen asks the host for the
 * photo and its mask, and gets them in onPhotoDataLoaded(). Back goes to the screen first
 * (handleBackPressed); finishWithResult() ends its work (onFinishing), recording whether it
 * changed the landscape.
 */
public abstract class EditorFragment extends Fragment {
    public static class AppSettings {
        public final boolean analyticsEnabled;

        AppSettings(boolean analyticsEnabled) {
            this.analyticsEnabled = analyticsEnabled;
        }
    }

    /**
     * The name of the concrete screen class.
     */
    protected String logTag = getClass().getSimpleName();
    private final String title;
    private ViewGroup hint;
    private boolean hasChanges;
    private boolean cropReady;
    /**
     * The data may arrive after the view is gone. It is then dropped, so onPhotoDataLoaded() only
     * runs while the view exists.
     */
    private final PhotoDataRequester.PhotoDataCallback photoDataCallback = source -> {
        if (getView() != null) onPhotoDataLoaded(source);
    };

    protected EditorFragment(String title) {
        this.title = title;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LandscapeSource source = getLandscapeSource();
        // The stored rotation of the default view, or 0 while there is no source.
        int rotation = source == null ? 0 : source.info.getManifest().getDefaultView().getRotation();
        ((PhotoDataRequester) getActivity()).requestPhotoData(rotation, true, photoDataCallback);
    }

    @Override
    public void onDestroy() {
        // The screen's pictures are freed before the fragment is torn down.
        releaseResources();
        super.onDestroy();
    }

    protected String getTitle() {
        return Localizer.localize(title);
    }

    /** The screen shows the sky behind the photo. */
    public boolean shouldShowSky() {
        return false;
    }

    public abstract void onPhotoDataLoaded(LandscapeSource source);

    public LandscapeSource getLandscapeSource() {
        // The host must implement PhotoDataRequester, else the cast throws ClassCastException. The
        // result can be null, as the callers check.
        return ((PhotoDataRequester) getActivity()).getPhotoData();
    }

    protected ToolbarActionListener getToolbarListener() {
        return (ToolbarActionListener) getActivity();
    }

    protected BooleanSettings getBooleanSettings() {
        return (BooleanSettings) getActivity();
    }

    protected AppSettings getAppSettings() {
        // Analytics only when Debug allows it and the platform has an analytics service.
        return new AppSettings(Debug.sendAnalytics && Platform.getInstance().analytics != null);
    }

    /** Before the screen's own loader starts. */
    protected void prepareLoader() {
    }

    /** The view is made: the title is shown. */
    protected void initLayout() {
        getActivity().setTitle(getTitle());
    }

    /** The screen has been laid out again (its size changed). */
    public void refreshLayout() {
    }

    /** The landscape behind the photo is shown. */
    protected void onLandscapeReady() {
    }

    /** Shows the text in the guide (a group whose first child is a TextView) until the user acts. */
    protected void showHint(ViewGroup guide, String text) {
        ((TextView) guide.getChildAt(0)).setText(text);
        guide.setVisibility(View.VISIBLE);
        hint = guide;
    }

    protected void onUserInteraction() {
        // The hint stays hidden from the first user action on.
        if (hint != null) hint.setVisibility(View.GONE);
    }

    protected boolean hasPreviewPhoto() {
        LandscapeSource source = getLandscapeSource();
        return source != null && source.photo != null;
    }

    public void setWindowFocus(boolean hasFocus) {
    }

    /** Frees the screen's pictures (the screen is destroyed). */
    public void releaseResources() {
    }

    protected boolean canGoBack() {
        return true;
    }

    /** True when the screen has taken the back press. */
    public boolean handleBackPressed() {
        // The press is kept from the host only when the screen cannot go back.
        return !canGoBack();
    }

    public boolean hasUnsavedChanges() {
        return false;
    }

    /** The screen changed the landscape. */
    public boolean hasChanges() {
        return hasChanges;
    }

    protected void finishWithResult(boolean changed) {
        // |= keeps a change once it is recorded: a later finish with false does not clear it.
        hasChanges |= changed;
        onFinishing();
    }

    protected void onFinishing() {
    }

    void setCropReady(boolean value) {
        // Set by CropController once the frame shows the picture.
        cropReady = value;
    }

    /** The crop frame shows the picture. */
    protected boolean isCropReady() {
        return cropReady;
    }
}
