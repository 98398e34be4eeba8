/*
 * Plain holder pairing an integer request kind with a Uri and an extras Bundle.
 */
package yo.host.ui.landscape.state.data;

import android.net.Uri;
import android.os.Bundle;

public class LandscapeRequest {
    public int kind;
    public Uri uri;
    public Bundle extras;
}
