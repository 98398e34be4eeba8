/*
 * Shows an about page in a WebView. The page HTML is read from the app assets and its placeholders
 * are filled with the installed version name and locale-dependent text before loading. A progress
 * dialog is shown over the load and is driven by the chrome client, which dismisses it at 100. The
 * page script reaches a bridge object named javaApi that can toggle debug mode. onUnloadContent
 * sets the destroyed flag, dismisses the dialog and destroys the WebView.
 */
package yo.host.ui.options;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;

import rs.lib.Debug;
import rs.lib.Platform;
import rs.lib.locale.Localizer;
import rs.lib.ui.ViewUtil;
import rs.lib.util.Require;

import yo.app.R;
import yo.host.HostController;
import yo.host.model.prefs.AppSettings;
import yo.host.model.prefs.DebugFlags;
import yo.lib.android.BaseActivity;

@SuppressLint("SetJavaScriptEnabled")
public class AboutActivity extends BaseActivity {
    private ProgressDialog progressDialog;
    private boolean destroyed;

    public AboutActivity() {
        // Uses the host's shared background executor, the same one the other options screens pass.
        super(HostController.getInstance().backgroundExecutor);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        // UnsatisfiedLinkError is an Error, not an Exception, so it needs its own catch. Either
        // failure closes the screen before any view lookup runs.
        try {
            setContentView(R.layout.about_activity);
        } catch (UnsatisfiedLinkError e) {
            finish();
            return;
        }
        catch (Exception e) {
            Debug.logException(e);
            finish();
            return;
        }
        View rootView = findViewById(R.id.about_layout);
        ViewUtil.setupRootView(this, rootView);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(Localizer.localize("About"));
        WebView webView = findViewById(R.id.web_content);
        // If the asset cannot be opened, the screen closes.
        InputStream is = null;
        try {
            is = getAssets().open("about/about.html");
        } catch (IOException e) {
            Debug.logException(e);
            finish();
            return;
        }
        // The whole asset is read into one string so each placeholder can be filled by plain text
        // replacement.
        String aboutHtml = Require.readString(is);
        // If the package lookup fails, the buildNumber placeholder is left in the page as it is.
        try {
            aboutHtml = aboutHtml.replace("<?=buildNumber?>", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        aboutHtml = aboutHtml.replace("<?=madeInRussia?>", Localizer.isRussian() ? "Сделано в России, с любовью." : "Made in Russia with Love.");
        // Outside a Russian locale the placeholder becomes an empty string, so the forum link
        // block appears only in Russian.
        aboutHtml = aboutHtml.replace("<?=4pda?>", Localizer.isRussian() ?
                "Задайте нам вопрос или сообщите о проблеме.\n<a href=\"http://4pda.ru/forum/index.php?showtopic=566120\" target=\"_blank\">Погода YoWindow на 4PDA</a><br/>\n<br/>\n" :
                "");

        // The client and the dialog are both set up before loadDataWithBaseURL, so early progress
        // events already reach the dialog.
        webView.setWebChromeClient(new ProgressChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
        // The page script calls this object as javaApi.enableDebug().
        webView.addJavascriptInterface(new JavascriptBridge(getApplicationContext()), "javaApi");
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(Localizer.localize("Please wait..."));
        progressDialog.setProgress(0);
        progressDialog.show();
        // The content is the substituted string, not the asset file. The base URL points into the
        // assets so that relative links in the page resolve against the about folder.
        webView.loadDataWithBaseURL("file:///android_asset/about/about.html",  aboutHtml, "text/html", "utf-8", null);
    }

    @Override
    protected void onUnloadContent() {
        destroyed = true;
        // a dialog still showing (the page never reached 100) goes with the screen
        if (progressDialog != null) progressDialog.dismiss();
        // No field holds the WebView, so it is looked up again. The lookup is null if initContent
        // finished before the layout was set.
        WebView webView = findViewById(R.id.web_content);
        if (webView != null) {
            webView.destroy();
        }
    }

    private final class JavascriptBridge {
        public JavascriptBridge(Context context) {
        }

        // Called from the about page script, toggles debug mode and closes the screen
        @JavascriptInterface
        public void enableDebug() {
            // JavaScript calls arrive on a WebView thread, so the flag flip is posted to the
            // platform thread controller, where it is applied (saved). Each call inverts debug
            // mode, so calling it twice restores the old value.
            Platform.getInstance().mainThreadController.post(new Runnable() {
                @Override
                public void run() {
                    DebugFlags.setDebugMode(!DebugFlags.isDebug());
                    AppSettings.getCurrent().apply();
                }
            });
            // finish runs right after the post, so the screen may start closing before the toggle
            // has run.
            finish();
        }
    }

    /**
     * Copies the WebView load progress, from 0 to 100, into the dialog.
     */
    private final class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            progressDialog.setProgress(newProgress);
            if (newProgress == 100) {
                progressDialog.dismiss();
            }
            super.onProgressChanged(view, newProgress);
        }
    }
}
