// Stand-in for the purchase flow of the billing SDK and the app store's page: nothing can be
// bought or opened here. openPurchase asks the billing stand-in, which answers unpaid, so nothing
// is unlocked.
package yo.host.ui;

import android.app.Activity;
import android.content.Context;

import rs.lib.Debug;
import yo.host.HostController;

public class PurchaseLauncher {
	public static void openStore(Context context, boolean sale) {
		Debug.log("PurchaseLauncher.openStore(): no store here");
	}

	public static void openPurchase(Activity activity) {
		boolean paid = HostController.getInstance().getBillingManager().isPaid();
		Debug.log("PurchaseLauncher.openPurchase(): billing answers " + (paid ? "paid" : "unpaid"));
	}
}
