package rs.lib.color;

/**
 * A colour as hue (degrees), saturation and lightness (0..1).
 */
public class Hsl {
	/**
	 * Package fields that ColorUtil writes; hue runs 0..360, and is 0 for greys.
	 */
	float h;
	float s;
	float l;

	public float getLightness() {
		return l;
	}

	public void setLightness(float value) {
		l = value;
	}
}
