/*
 * Shows the actions in a system list dialog and reports the tapped index through a signal.
 */
package yo.host.ui.location.organizer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import rs.lib.event.Signal;

/**
 * A list of actions for the home row; onItemSelected carries the position chosen.
 */
public class LocationActionDialog {
    public Signal<Integer> onItemSelected = new Signal<>();
    private AlertDialog dialog;

    public void show(Activity activity, CharSequence[] items) {
        // Closes any dialog that is still open, so only one is shown at a time.
        dispose();
        dialog = new AlertDialog.Builder(activity).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // which is the index into the items passed to show.
                onItemSelected.dispatch(which);
            }
        }).show();
    }

    public void dispose() {
        if (dialog != null) dialog.dismiss();
        dialog = null;
    }
}
