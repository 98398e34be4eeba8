/*
 * Reads the photo as an entry of an archive that is already open; each open() gives a fresh stream
 * of that entry.
 */
package yo.lib.skyeraser.core.photo;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A photo stored as an entry of a landscape archive.
 */
public class ZipPhotoSource implements PhotoSource {
    private final ZipEntry entry;
    /**
     * The archive must stay open for as long as open() may be called.
     */
    private final ZipFile zip;

    public ZipPhotoSource(ZipEntry entry, ZipFile zip) {
        this.entry = entry;
        this.zip = zip;
    }

    @Override
    public InputStream open() throws IOException {
        return zip.getInputStream(entry);
    }
}
