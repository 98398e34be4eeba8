package yo.host.ui;

import android.app.Activity;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Loads a picture from a URL into a view (through Picasso), showing the placeholder until it is
 * there or when it cannot be had.
 */
public class ImageLoader {
    public static void load(Activity activity, String url, int placeholderRes, ImageView view) {
        // One placeholder serves both loading and failure, so a bad URL keeps showing it.
        Picasso.with(activity).load(url).placeholder(placeholderRes).error(placeholderRes).into(view);
    }
}
