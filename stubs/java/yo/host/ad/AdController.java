// Stand-in for the ad SDK controller (not served): the host starts it only when ads are enabled,
// which the unlimited edition never is; no ads are loaded.
package yo.host.ad;

public class AdController {
	public void start() {
	}
}
