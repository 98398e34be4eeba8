package yo.host.model;

import rs.lib.Platform;
import yo.host.HostController;
import yo.lib.model.location.geo.GeoLocationInfo;

/**
 * The host's state as the screens and background work see it: connected to the network, loaded
 * (ready), and what the licence allows.
 */
public class HostState {
    private final HostModel myModel;

    public HostState(HostModel model) {
        myModel = model;
    }

    public boolean isConnected() {
        // Asked on every call, never cached.
        return Platform.getInstance().isConnected();
    }

    public boolean isReady() {
        return HostController.getInstance().isLoadingFinished();
    }

    /** Premium content is open to the user. */
    public boolean isUnlocked() {
        return myModel.getLicenseManager().isSubscribed();
    }

    /** Where the device was found last. */
    public GeoLocationInfo getGeoLocationInfo() {
        return myModel.getLocationManager().getGeoLocationInfo();
    }

    /** The screen is a tablet's (600 dp wide or more). */
    public boolean isTablet() {
        // smallestScreenWidthDp is the shorter side of the screen, so rotating the device does not
        // change the answer.
        return Platform.getInstance().getContext().getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public boolean isFreeVersion() {
        // A null edition counts as free.
        return HostModel.edition != HostModel.Edition.UNLIMITED;
    }

    /** The full version is offered: a free edition whose licence is not bought. */
    public boolean canBuyFullVersion() {
        // For example, the free edition with a subscription gives false, and the free edition
        // without one gives true.
        return isFreeVersion() && !isUnlocked();
    }

    /** The full version is sold as a subscription (the billing service offers one). */
    public boolean isSubscriptionEnabled() {
        return HostController.getInstance().getBillingManager().isSubscriptionEnabled();
    }
}
