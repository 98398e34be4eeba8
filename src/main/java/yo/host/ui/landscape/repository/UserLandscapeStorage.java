package yo.host.ui.landscape.repository;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import rs.lib.Debug;

import yo.host.ui.landscape.LandscapeItem;
import yo.lib.skyeraser.core.LandscapeFiles;
import yo.lib.yogl.stage.landscape.LandscapeInfo;
import yo.lib.yogl.stage.landscape.LandscapeInfoCollection;
import yo.lib.yogl.stage.landscape.LandscapeManifest;
import yo.lib.yogl.stage.landscape.LandscapeViewManifest;

/**
 * The landscape files (.yla) of a folder as items of one category, by file name: the id is the
 * file's URL, the title its manifest's name (else the file's), the preview its thumbnail file.
 */
public class UserLandscapeStorage {
    private final String type;
    private final LandscapeFiles files;

    public UserLandscapeStorage(String type, Context context) {
        this.type = type;
        this.files = new LandscapeFiles(context);
    }

    public List<LandscapeItem> load(File dir) {
        File[] found = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String name) {
                return name.endsWith(".yla");
            }
        });
        List<LandscapeItem> items = new ArrayList<>();
        // listFiles gives null when the folder is missing, is not a directory or cannot be read;
        // then there are no items.
        if (found == null) return items;
        // Files compare by path, so the list is in file-name order.
        Arrays.sort(found);
        for (File file : found) {
            String id = "file://" + file.getAbsolutePath();
            String title = readTitle(file);
            LandscapeInfo info = LandscapeInfoCollection.geti().get(id);
            // A file not yet in the collection gets a minimal info with one day view, used only
            // for this item.
            if (info == null) {
                info = new LandscapeInfo(id, new LandscapeManifest(title, Collections.singletonList(new LandscapeViewManifest("day", 1))));
            }
            LandscapeItem item = new LandscapeItem(type, id);
            item.landscapeInfo = info;
            item.title = title;
            // The thumbnail is named after the whole file name, e.g. Beach.yla gives
            // Beach.yla.thumb_new2.
            item.previewPath = "file://" + new File(files.getThumbDir(), file.getName() + ".thumb_new2").getAbsolutePath();
            items.add(item);
        }
        return items;
    }

    /** The name in the landscape file's manifest, else (an archive without one) the file's name. */
    public static String readTitle(File file) {
        String name = null;
        // Any failure to open the archive or read its manifest is logged, not thrown, and the file
        // name is used instead.
        try (ZipFile zip = new ZipFile(file)) {
            name = LandscapeFiles.readManifest(zip).getName();
        } catch (Exception e) {
            Debug.log("UserLandscapeStorage", "readTitle: %s: %s", file.getName(), e);
        }
        // Drops the four characters of .yla, so Beach.yla gives Beach. An empty manifest name
        // falls back the same way.
        return TextUtils.isEmpty(name) ? file.getName().substring(0, file.getName().length() - 4) : name;
    }
}
