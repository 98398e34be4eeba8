package yo.lib.skyeraser.colorkill;

import android.graphics.Matrix;

public class ColorKillUtils {
    /**
     * Sets the matrix to turn a width x height picture clockwise by rot degrees (a multiple of 90),
     * the turned picture starting at 0, 0.
     */
    public static void applyRotation(Matrix m, int rot, int width, int height) {
        m.setRotate(rot);
        // Negative angles are normalised first: -90 becomes 270. An angle that is not a multiple
        // of 90 gets no translation.
        switch (((rot % 360) + 360) % 360) {
            case 90:
                // A 90° turn puts the picture at x from -height to 0, so it is moved right by
                // height.
                m.postTranslate(height, 0);
                break;
            case 180:
                m.postTranslate(width, height);
                break;
            case 270:
                // A 270° turn puts the picture at y from -width to 0, so it is moved down by
                // width.
                m.postTranslate(0, width);
                break;
        }
    }
}
