package yo.host.model;

import yo.host.HostController;
import yo.host.billing.BillingManager;

/**
 * The user's licence: subscribed when the billing service reports the purchase.
 */
public class LicenseManager {
    /** Nothing to prepare: the billing service is asked each time. */
    public void start() {
    }

    public boolean isSubscribed() {
        BillingManager billing = HostController.getInstance().getBillingManager();
        // A missing billing manager counts as not subscribed.
        return billing != null && billing.isPaid();
    }
}
