// Stand-in for the app store's own in-app storefront (offered in some store editions instead of
// the sale dialog): not available here.
package yo.host.billing;

public class StoreModel {
	public boolean isStoreEnabled() {
		return false;
	}
}
