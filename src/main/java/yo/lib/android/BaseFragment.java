/*
 * Fragment base that pairs with BaseActivity. In onCreate it records whether the host's readiness
 * has been reached. Only then does it build a view and later call releaseResources. onAttach
 * dispatches onAttachSignal, and onDestroy clears that signal's listeners. The protected helpers
 * forward to the host activity and need the fragment to be attached.
 */
package yo.lib.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import rs.lib.Debug;
import rs.lib.event.Signal;

public abstract class BaseFragment extends Fragment {


    public static boolean debugLogging = false;
    /**
     * Fixed in onCreate and never updated, so a fragment created before readiness has no view for
     * its whole life.
     */
    private boolean ready;
    private boolean optionsMenuEnabled;
    private boolean enabled = true;
    /**
     * Log tag; it defaults to the simple class name and setTag replaces it.
     */
    private String tag = getClass().getSimpleName();
    public Signal<Fragment> onAttachSignal = new Signal();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (debugLogging) Debug.log(tag, "onCreate");
        ready = isActivityReady();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (debugLogging) Debug.log(tag, "onAttach");
        onAttachSignal.dispatch(this);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (debugLogging) Debug.log(tag, "onCreateView");
        View v = null;
        if (ready) {
            setHasOptionsMenu(optionsMenuEnabled);
            v = createView(inflater, container, savedInstanceState);
        }
        return v;
    }

    public abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    // called from onDestroy when the fragment was created while the activity was ready
    public void releaseResources() {

    }

    @Override
    public void onStart() {
        super.onStart();
        if (debugLogging) Debug.log(tag, "onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        if (debugLogging) Debug.log(tag, "onResume");
    }

    @Override
    public void onPause() {
        if (debugLogging) Debug.log(tag, "onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        if (debugLogging) Debug.log(tag, "onStop");
        super.onStop();
    }

    @Override
    public final void onDestroy() {
        if (debugLogging) Debug.log(tag, "onDestroy");
        // Same condition as createView, so resources are released only for fragments that built a
        // view.
        if (ready) {
            releaseResources();
        }
        // Listeners are dropped so the signal holds no references past destruction.
        onAttachSignal.removeAll();
        super.onDestroy();
    }

    private boolean isActivityReady() {
        BaseActivity activity = (BaseActivity) getActivity();
        // Assumes the host is a BaseActivity; a null readiness counts as ready, as there.
        return activity != null && activity.isReady();
    }

    protected Intent getActivityIntent() {
        return getActivity().getIntent();
    }

    protected  <T extends View> T findView(int id) {
        return getActivity().findViewById(id);
    }

    protected void refreshOptionsMenu() {
        getActivity().invalidateOptionsMenu();
    }

    protected void setActivityTitle(String title) {
        getActivity().setTitle(title);
    }

    protected void setTag(String value) {
        tag = value;
    }

    protected void finishWithResult(int resultCode, Intent intent) {
        Activity activity = getActivity();
        activity.setResult(resultCode, intent);
        activity.finish();
    }

    /**
     * Return true to consume back; BaseActivity asks only the fragment in its container, and only
     * after readiness.
     */
    public boolean isBackHandled() {
        return false;
    }

    public void setOptionsMenuEnabled(boolean value) {
        optionsMenuEnabled = value;
    }
}
