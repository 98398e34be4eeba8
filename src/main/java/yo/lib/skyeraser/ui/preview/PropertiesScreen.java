/*
 * Edits the landscape's name. The field is filled from the manifest once the host delivers the
 * photo data. The accept item writes the name back, marks the screen as changed, then asks the
 * host to save and reports done only after the save.
 */
package yo.lib.skyeraser.ui.preview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import yo.lib.R;
import yo.lib.skyeraser.api.PhotoDataRequester;
import yo.lib.skyeraser.core.LandscapeSource;

/**
 * The properties screen: the landscape's name. Accepting it puts the name in the manifest, saves
 * the landscape and tells the host it is done. With the argument "focusName" the name field takes
 * the focus.
 */
public class PropertiesScreen extends EditorFragment {
    private EditText nameView;

    public PropertiesScreen() {
        super("Properties");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        View view = inflater.inflate(R.layout.sky_eraser_properties, container, false);
        nameView = view.findViewById(R.id.landscape_name);
        // Needs the arguments that ScreenRouter sets; with focusName false the focus stays where
        // the layout puts it.
        if (getArguments().getBoolean("focusName")) nameView.requestFocus();
        initLayout();
        return view;
    }

    @Override
    public void onPhotoDataLoaded(LandscapeSource source) {
        // Shows the stored name; edits stay in the field alone until accept.
        nameView.setText(source.info.getManifest().getName());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.sky_eraser_accept, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.accept) return false;
        // The name goes into the manifest before saveLandscape is called, so the save includes it.
        getLandscapeSource().info.getManifest().setName(nameView.getText().toString());
        // Sets hasChanges and runs onFinishing before the save starts; onDone is sent only from
        // the save's callback.
        finishWithResult(true);
        ((PhotoDataRequester) getActivity()).saveLandscape(() -> getToolbarListener().onDone());
        return true;
    }
}
