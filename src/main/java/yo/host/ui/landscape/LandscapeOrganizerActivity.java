package yo.host.ui.landscape;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import rs.lib.event.EventListener;
import yo.app.R;
import yo.host.HostController;
import yo.host.ui.landscape.organizer.LandscapeOrganizerViewModel;
import yo.host.ui.landscape.state.data.flags.LandscapeResult;
import yo.lib.android.BaseActivity;

/**
 * Hosts the landscape organizer fragment and finishes with its result.
 */
public class LandscapeOrganizerActivity extends BaseActivity {
    /**
     * Assigned only once the fragment reports itself (through its listener, or when the system
     * restored it), so it stays null until then.
     */
    private LandscapeOrganizerViewModel viewModel;

    public LandscapeOrganizerActivity() {
        super(HostController.getInstance().backgroundExecutor, R.id.fragment_placeholder);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.landscape_organizer_activity);
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return createLandscapeFragment(savedInstanceState);
    }

    private void handleResult(LandscapeResult result) {
        Intent intent = new Intent();
        result.fillIntent(intent);

        finishWithResult(result.resultCode, intent);
    }

    protected void finishWithResult(int resultCode, Intent resultData) {
        setResult(resultCode, resultData);
        finish();
    }

    protected LandscapeOrganizerFragment createLandscapeFragment(Bundle data) {
        LandscapeOrganizerFragment landscapeOrganizerFragment = new LandscapeOrganizerFragment();

        // pass parameters forward
        Bundle arguments = getIntent().getExtras();
        landscapeOrganizerFragment.setArguments(arguments);

        // The fragment fires this event with itself as the payload, so the view model is scoped to
        // the fragment that raised it, not to this activity.
        landscapeOrganizerFragment.onAttachSignal.add(new EventListener() {
            @Override
            public void onEvent(Object event) {
                bindViewModel((Fragment) event);
            }
        });

        return landscapeOrganizerFragment;
    }

    /**
     * A fragment the system restored (after the activity was recreated) is not made by
     * createLandscapeFragment: it is bound when it attaches.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (viewModel == null && fragment instanceof LandscapeOrganizerFragment) {
            bindViewModel(fragment);
        }
    }

    private void bindViewModel(Fragment fragment) {
        viewModel = ViewModelProviders.of(fragment).get(LandscapeOrganizerViewModel.class);
        // Observing with the fragment as lifecycle owner stops result delivery once the
        // fragment is destroyed; each posted result finishes the activity.
        viewModel.getResultEvent().observe(fragment, new Observer<LandscapeResult>() {
            @Override
            public void onChanged(LandscapeResult landscapeResult) {
                handleResult(landscapeResult);
            }
        });
    }
}
