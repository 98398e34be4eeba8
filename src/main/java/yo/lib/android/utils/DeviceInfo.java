package yo.lib.android.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.speech.RecognizerIntent;

import androidx.fragment.app.Fragment;

/**
 * What the device offers: the document picker intent and voice recognition; whether it is a TV.
 */
public class DeviceInfo {
    /**
     * Read once, when the class loads, from the system configuration; later uiMode changes are not
     * seen.
     */
    public static boolean isTv = (Resources.getSystem().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
            == Configuration.UI_MODE_TYPE_TELEVISION;

    /** The system's document picker for one openable file of any type. */
    public static Intent getOpenIntent() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Any MIME type; CATEGORY_OPENABLE limits the choice to files that can be opened as
        // streams.
        intent.setType("*/*");
        return intent;
    }

    public static boolean isVoiceRecognitionAvailable(Context context) {
        // True when at least one activity answers the recognition intent; check this before
        // startVoiceRecognition.
        return !context.getPackageManager().queryIntentActivities(createVoiceRecognitionIntent(), 0).isEmpty();
    }

    /** Throws ActivityNotFoundException when no recognizer is installed. */
    public static void startVoiceRecognition(Fragment fragment, int requestCode) {
        // The result comes back to the fragment's onActivityResult with this requestCode.
        fragment.startActivityForResult(createVoiceRecognitionIntent(), requestCode);
    }

    private static Intent createVoiceRecognitionIntent() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // The free-form model suits dictation of any text.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        return intent;
    }
}
