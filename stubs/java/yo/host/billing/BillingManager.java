// Stand-in for the billing (in-app purchase) service (not served): nothing is bought here, so it
// answers unpaid; only a test's own call to setPaidForTest may make it answer paid.
package yo.host.billing;

public class BillingManager {
	private boolean paid;

	public boolean isPaid() {
		return paid;
	}

	public void setPaidForTest(boolean value) {
		paid = value;
	}
}
