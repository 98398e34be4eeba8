package yo.lib.skyeraser.core.photo;

import java.io.IOException;
import java.io.InputStream;

/**
 * Where the bytes of a landscape's photo come from; each open() reads them from the start.
 */
public interface PhotoSource {
    /**
     * The caller closes the returned stream.
     */
    InputStream open() throws IOException;
}
