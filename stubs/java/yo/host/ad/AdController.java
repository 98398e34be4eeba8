// Stand-in for the ad SDK controller (not served): the host starts it only when ads are enabled,
// which the unlimited edition never is; no ads are loaded, and the advertising consent (GDPR)
// form of the SDK is not there to show.
package yo.host.ad;

import android.app.Activity;

import rs.lib.Debug;

public class AdController {
	public void start() {
	}

	public void showConsentForm(Activity activity) {
		Debug.log("AdController.showConsentForm(): no ad SDK here");
	}
}
