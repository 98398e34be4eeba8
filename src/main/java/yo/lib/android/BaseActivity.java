/*
 * Base for activities that host one fragment in a container and defer their content until a
 * Readiness is reached. onCreate drops a fragment the framework restored before readiness and
 * keeps it otherwise. It then runs the content callback either at once or through whenReady. That
 * callback shows the unsupported dialog when Platform.unsupportedMessage is set; otherwise it
 * calls initContent and then finds or creates the fragment. onDestroy wraps super.onDestroy
 * between onUnloadContent and onContentUnloaded, and back presses go first to a BaseFragment in
 * the container.
 */
package yo.lib.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.fragment.app.Fragment;

import com.crashlytics.android.Crashlytics;

import rs.lib.Debug;
import rs.lib.Platform;
import rs.lib.Readiness;
import rs.lib.locale.Localizer;

public abstract class BaseActivity<F extends Fragment> extends AppCompatActivity {

    static {
        // enable vector drawables loaded from resources
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    public interface UrlProvider {
        String getUrl();
    }

    /**
     * Read without a null check when the unsupported dialog's button is pressed, so it must be set
     * before that dialog can appear.
     */
    public static UrlProvider storeUrlProvider;
    private Readiness readiness;
    private F fragment;
    private boolean destroyed;
    private boolean contentReady;
    /**
     * -1 means no container: fragment lookup, creation and the back-press check are all skipped,
     * and getFragment stays null.
     */
    private int fragmentContainerId = -1;
    /**
     * Kept so that content set up later, after readiness, still receives the original bundle in
     * initContent and createFragment.
     */
    private Bundle savedState;
    private Toolbar toolbar;
    public static boolean logEnabled = false;

    public BaseActivity(Readiness readiness, int fragmentContainerId) {
        this(readiness);
        this.fragmentContainerId = fragmentContainerId;
    }

    public BaseActivity(Readiness readiness) {
        this.readiness = readiness;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the readiness check, so subclass setup here happens even while readiness is
        // still pending.
        onPrepare(savedInstanceState);
        savedState = savedInstanceState;
        Debug.trace(getClass().getSimpleName() + ".onCreate()");
        boolean readinessDone = readiness == null || readiness.isReady();
        Fragment fragment = null;
        if (fragmentContainerId != -1) {
            fragment = getSupportFragmentManager().findFragmentById(fragmentContainerId);
        }

        // commitNow removes the stale fragment synchronously, so setupContent later finds the
        // container empty and creates a fresh one.
        if (!readinessDone && fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        }
        if (readinessDone && fragment != null) {
            this.fragment = (F) fragment;
        }

        // content is set up once readiness is reached
        Runnable contentLoaded = new Runnable() {
            @Override
            public void run() {
                // whenReady may fire after onDestroy has run; returning here keeps content from
                // being built on a destroyed activity.
                if (destroyed) {
                    return;
                }
                contentReady = true;
                setupContent();
            }
        };

        if (readinessDone) {
            contentLoaded.run();
        } else {
            this.readiness.whenReady(contentLoaded);
        }
    }

    protected void onPrepare(Bundle savedInstanceState) {

    }

    @Override
    protected void onStart() {
        super.onStart();
        if (logEnabled) {
            Debug.log(getClass().getSimpleName() + ".onStart()");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (logEnabled) {
            Debug.log(getClass().getSimpleName() + ".onResume()");
        }
    }

    @Override
    protected void onPause() {
        if (logEnabled) {
            Debug.log(getClass().getSimpleName() + ".onPause()");
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (logEnabled) {
            Debug.log(getClass().getSimpleName() + ".onStop()");
        }
        super.onStop();
    }

    @Override
    protected final void onDestroy() {
        if (logEnabled) {
            Debug.log(getClass().getSimpleName() + ".onDestroy()");
        }
        // onDestroy is final; a repeat call throws in debug builds and is ignored otherwise.
        if (destroyed) {
            if (Debug.isDebug) {
                throw new RuntimeException("Already destroyed");
            }
            return;
        }
        // Set before the hooks run, so a readiness callback still pending sees it and does
        // nothing.
        destroyed = true;
        // contentReady is set just before setupContent, so these hooks run whenever the readiness
        // callback ran, even when setupContent stopped early for the unsupported dialog.
        if (contentReady) {
            onUnloadContent();
        }
        super.onDestroy();
        if (contentReady) {
            onContentUnloaded();
        }
        fragment = null;
    }

    @Override
    public void onBackPressed() {
        // Before readiness there is no fragment to consult, so only the default back handling
        // runs.
        if (!isReady()) {
            super.onBackPressed();
            return;
        }
        BaseFragment baseFragment = null;
        // Only a BaseFragment can consume the press; any other fragment type falls through to
        // defaultBackPressed.
        if (fragmentContainerId != -1 && getSupportFragmentManager().findFragmentById(fragmentContainerId) instanceof BaseFragment) {
            baseFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(fragmentContainerId);
        }
        boolean backHandled = false;
        if (baseFragment != null) {
            backHandled = baseFragment.isBackHandled();
        }
        if (backHandled) {
            return;
        }
        defaultBackPressed();
    }

    /**
     * Overridable fallback; it calls super directly so the fragment check is not repeated.
     */
    protected void defaultBackPressed () {
        super.onBackPressed();
    }

    public Readiness getReadiness() {
        return readiness;
    }

    /**
     * A null readiness counts as ready, matching the test in onCreate.
     */
    public boolean isReady() {
        return readiness == null || readiness.isReady();
    }

    public F getFragment() {
        return fragment;
    }

    /**
     * Called once, on first setup and before the fragment lookup, so the layout that holds the
     * container can be set here.
     */
    protected abstract void initContent(Bundle savedInstanceState);

    /**
     * Its result goes straight into replace() on the container, so subclasses that pass a
     * container id provide the fragment here.
     */
    protected F createFragment(Bundle savedInstanceState) {
        return null;
    }

    /**
     * Called before onDestroy
     */
    protected void onUnloadContent() {

    }

    /**
     * Called after onDestroy
     */
    protected void onContentUnloaded() {

    }

    private void setupContent() {
        if (destroyed) {
            return;
        }

        // With a message set, neither initContent nor the fragment setup runs; the dialog finishes
        // the activity instead.
        if (Platform.unsupportedMessage != null) {
            showUnsupportedDialog();
            return;
        }

        initContent(savedState);

        // Skipped while the activity is finishing, so no transaction is committed for it.
        if (fragmentContainerId != -1 && !isFinishing()) {
            fragment = (F) getSupportFragmentManager().findFragmentById(fragmentContainerId);

            if (fragment == null) {
                fragment = createFragment(savedState);
                // commit() is asynchronous: getFragment returns the new instance at once, but its
                // view is created later.
                getSupportFragmentManager().beginTransaction().replace(fragmentContainerId, fragment).commit();
            }
        }
    }

    protected Toolbar getToolbar() {
        // Looked up lazily and installed as the support action bar the first time it is found; if
        // the layout lacks the id, the result is null and the lookup is retried on the next call.
        if (toolbar == null) {
            toolbar = findViewById(yo.lib.R.id.toolbar_actionbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }

        return toolbar;
    }

    /**
     * Tries the manifest parent first, then homeScreen, and falls back to onBackPressed when
     * neither resolves. When the parent belongs to another task, the back stack is rebuilt with
     * TaskStackBuilder; otherwise it navigates up within the current task.
     */
    public static void navigateUp(Activity activity, Class<? extends Activity> homeScreen) {
        Intent upIntent = NavUtils.getParentActivityIntent(activity);
        if (upIntent == null && homeScreen != null) {
            try {
                upIntent = NavUtils.getParentActivityIntent(activity, homeScreen);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        if (upIntent == null) {
            activity.onBackPressed();
        } else if (NavUtils.shouldUpRecreateTask(activity, upIntent)) {
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(activity);
            stackBuilder.addNextIntentWithParentStack(upIntent);
            stackBuilder.startActivities();
        } else {
            NavUtils.navigateUpTo(activity, upIntent);
        }
    }

    /**
     * The title prefixes ":( " to the platform message, and the body joins two localized
     * sentences. Both the store button and a plain dismissal finish the activity, so it never
     * continues past this dialog. Crashlytics records a non-fatal exception each time the dialog
     * is shown.
     */
    private void showUnsupportedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String unsupportedLocalizedTitle = Platform.unsupportedMessage;
        String unsupportedTitle = ":( " + unsupportedLocalizedTitle;
        String defaultLocalizedMessage = "This version of the app is not compatible with your device.";
        String localizedMessage = Localizer.localize(defaultLocalizedMessage);
        localizedMessage += " " + Localizer.localize("Please, install YoWindow from Google Play.");
        builder.setMessage(localizedMessage);
        builder.setTitle(unsupportedTitle);
        String openGppTitle = Localizer.localize("Open Google Play");
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse(storeUrlProvider.getUrl()));
                startActivity(intent);
                finish();
            }
        };
        builder.setPositiveButton(openGppTitle, onClickListener);
        Crashlytics.logException(new RuntimeException("Resource NOT found dialog shown"));
        AlertDialog alert = builder.create();
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        alert.show();
    }

}
