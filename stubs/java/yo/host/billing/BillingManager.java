// Stand-in for the billing (in-app purchase) service (not served): nothing is bought here, so it
// answers unpaid; only a test's own call to setPaidForTest may make it answer paid. The store's
// sale on the full version is a fixed 30 % off. No subscription is offered.
package yo.host.billing;

public class BillingManager {
	private boolean paid;

	public boolean isPaid() {
		return paid;
	}

	public boolean isSubscriptionEnabled() {
		return false;
	}

	public long getSalePercent() {
		return 30;
	}

	public void setPaidForTest(boolean value) {
		paid = value;
	}
}
