// Stand-in for the stage's sound player (the landscape's sounds): plays nothing; keeps the volume
// (0..1) that the app sets.
package yo.app.sound;

public class SoundController {
	private float myVolume;

	public float getVolume() {
		return myVolume;
	}

	public void setVolume(float volume) {
		myVolume = volume;
	}
}
