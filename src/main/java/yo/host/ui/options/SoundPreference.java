package yo.host.ui.options;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.AttributeSet;

import androidx.preference.SeekBarPreference;

/**
 * The sound volume slider, from 0 to 100. Moving it plays a short tone at the new volume on the
 * music stream; stopSound() stops it.
 */
public class SoundPreference extends SeekBarPreference {
    private ToneGenerator tone;

    public SoundPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 100 is ToneGenerator's top volume, so the value passes straight through as the tone's
        // volume.
        setMax(100);
    }

    public int getVolume() {
        return getValue();
    }

    public void setVolume(int volume) {
        setValue(volume);
    }

    @Override
    public boolean callChangeListener(Object newValue) {
        // A change the listener rejects plays no tone.
        if (!super.callChangeListener(newValue)) return false;
        // Releases the previous generator before a new one is made, so quick moves don't pile them
        // up.
        stopSound();
        tone = new ToneGenerator(AudioManager.STREAM_MUSIC, (Integer) newValue);
        // A 300 ms beep; the generator is held until stopSound or the next change.
        tone.startTone(ToneGenerator.TONE_PROP_BEEP, 300);
        return true;
    }

    public void stopSound() {
        if (tone == null) return;
        tone.release();
        tone = null;
    }
}
