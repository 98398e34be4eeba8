package yo.activity.guide;

import yo.activity.MainFragment;

/**
 * Where a guide runs: the main screen.
 */
public interface GuideHost {
    /**
     * Guides reach both the app and the Android context through this fragment.
     */
    MainFragment getFragment();
}
