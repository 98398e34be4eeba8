// Stand-in for the billing service's subscription helpers (not served): the user owns no
// subscription (getState() is null); the store's page that manages subscriptions is only named.
package yo.activity.subscription;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class SubscriptionUtils {
	public static SubscriptionState getState() {
		return null;
	}

	public static Intent createSettingsIntent(Activity activity) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("market://account/subscriptions"));
	}
}
