/*
 * Runs an action behind a runtime permission. requestPermission either runs grantedAction at once
 * or asks through the fragment. The fragment's permission-result callback must be passed on to
 * onRequestPermissionsResult, which then runs grantedAction, deniedAction or a retry dialog. The
 * activity is captured in the constructor, so the fragment must be attached by then.
 */
package yo.host.ui.landscape;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.fragment.app.Fragment;

import rs.lib.locale.Localizer;

/**
 * Wrap communication with permissions.
 */

public class PermissionRequester {
    private final String permission;
    public Runnable grantedAction;
    public Runnable deniedAction;
    public int requestCode;

    private final String rationaleText;
    private final Activity activity;
    private final Fragment fragment;

    /**
     * grantedAction is run without a null check, so it must be set; deniedAction and rationaleText
     * may be null.
     */
    public PermissionRequester(Fragment fragment, int requestCode, Runnable grantedAction, Runnable deniedAction, String permission, String rationaleText) {
        this.activity = fragment.getActivity();
        this.fragment = fragment;
        this.requestCode = requestCode;
        this.grantedAction = grantedAction;
        this.permission = permission;
        this.rationaleText = rationaleText;
        this.deniedAction = deniedAction;
    }

    @SuppressLint("NewApi")
    public void requestPermission() {
        if (hasPermission(activity, permission)) {
            grantedAction.run();
            return;
        }

        fragment.requestPermissions(new String[] {permission}, requestCode);
    }

    /**
     * Before API 23 permissions are granted at install time, so this reports true.
     */
    public static boolean hasPermission(Context context, String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if (grantResults == null || grantResults.length == 0) return;
        // Results for other request codes are ignored, so several requesters can share one
        // fragment callback.
        if (requestCode != this.requestCode) {
            return;
        }
        // Only the first result is read, matching the single permission that was requested.
        boolean grantedStorage = grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (!grantedStorage) {
            // Without rationale text a denial goes straight to deniedAction; with it, the user can
            // choose to retry.
            if (rationaleText == null) {
                runDeniedAction();
                return;
            }
            showRationaleDialog();
            return;
        }
        grantedAction.run();
    }

    private void showRationaleDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String title = Localizer.localize(Localizer.localize("Landscapes"));
        String negativeButton = Localizer.localize("Cancel");
        String positiveButton = Localizer.localize("Retry");
        builder.setMessage(Localizer.localize(rationaleText))
                .setCancelable(true)
                .setTitle(title)
                .setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        runDeniedAction();
                    }
                })
                .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Retry repeats the whole request, so the dialog can come back after every
                        // denial.
                        requestPermission();
                    }
                });
        builder.create().show();
    }

    private void runDeniedAction() {
        if (deniedAction != null) deniedAction.run();
    }
}
