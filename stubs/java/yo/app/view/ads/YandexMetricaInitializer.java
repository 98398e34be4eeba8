// Stand-in for the analytics SDK initializer (not served by Maven Central): every process of the
// app calls init(); no analytics SDK is started here.
package yo.app.view.ads;

import android.app.Application;

public class YandexMetricaInitializer {
	public void init(Application application) {
	}
}
