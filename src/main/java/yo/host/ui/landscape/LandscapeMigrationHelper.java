/*
 * Moves legacy landscape files into the landscape storage. hasLegacyFiles checks for candidates,
 * migrate copies and deletes them, and getMigrationMap exposes the URL pairs from the last migrate
 * call. The map is cleared when migrate starts and replaced only after the loop, so after an early
 * return it stays empty.
 */
package yo.host.ui.landscape;

import android.content.Context;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Map;

import rs.lib.Debug;
import rs.lib.util.FileUtils;
import yo.host.HostController;
import yo.host.model.HostModel;
import yo.lib.AppSession;
import yo.lib.skyeraser.core.LandscapeFiles;

/**
 * Copies the .yla landscape files of the app's legacy folder on the external storage into the user
 * landscape folder and removes each source file that copied, recording old to new file URLs.
 */
public class LandscapeMigrationHelper {
    private Map<String, String> migrationMap = new HashMap<String, String>();
    private String targetFolder = "YoWindowWeather";
    private String sourceFolder = "YoWindow";

    public LandscapeMigrationHelper() {
        HostController.getInstance().getModel();
        boolean isWeather = HostModel.isWeather();
        // Each app variant moves its own legacy folder: the weather variant YoWindowWeather, the
        // other YoWindow.
        if (isWeather) {
            targetFolder = "YoWindow";
            sourceFolder = "YoWindowWeather";
        }
    }
    public boolean migrate(Context context) {
        Debug.log("LandscapeMigrationHelper", "migrate");
        migrationMap.clear();

        File source = new File(AppSession.getLandscapeDir(sourceFolder));
        if (!source.exists()) {
            Debug.log("LandscapeMigrationHelper", "migrate: source dir does NOT exists");
            // A missing source folder counts as success, since there is nothing to move.
            return true;
        }

        File[] fileList = source.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String name) {
                return name.endsWith("yla");
            }
        });
        // listFiles gives null on an I/O error or when the path is not a directory, and that is
        // reported as failure.
        if (fileList == null) {
            Debug.log("LandscapeMigrationHelper", "migrate: problem listing files");
            return false;
        }

        Debug.log("LandscapeMigrationHelper", "migrate: source files count %d", fileList.length);
        if (fileList.length == 0) return true;


        Debug.log("LandscapeMigrationHelper", "migrate: from %s to the user landscapes", sourceFolder);

        LandscapeFiles landscapeFiles = new LandscapeFiles(context);
        File target;
        Map<String, String> map = new HashMap<String, String>();
        boolean result = true;
        for (int i = 0; i < fileList.length; i++) {
            File file = fileList[i];
            // For example, "forest.yla" gives the id "forest", which names the target file.
            String id = file.getName().replace(".yla", "");
            target = landscapeFiles.getFile(id, 1);
            boolean success = false;
            try {
                FileUtils.copy(file, target);
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
                Debug.log("LandscapeMigrationHelper", "migrate: error "+e);
                // One failed copy makes the overall result false, but the loop goes on with the
                // remaining files.
                result = false;
            }
            Debug.log("LandscapeMigrationHelper", "migrate: %s - copied=%b", file.getName(), success);
            // Only copied sources are deleted and mapped, so a file that failed to copy stays in
            // place for a later run.
            if (success) {
                file.delete();
                map.put("file://"+file.getAbsolutePath(), "file://"+target.getAbsolutePath());
            }
        }
        migrationMap = map;
        return result;
    }

    public boolean hasLegacyFiles() {
        File source = new File(AppSession.getLandscapeDir(sourceFolder));
        if (!source.exists()) return false;

        String[] fileList = source.list(new FilenameFilter() {
            @Override
            public boolean accept(File file, String name) {
                return name.endsWith("yla");
            }
        });
        // A listing failure is reported as having no legacy files.
        if (fileList == null) return false;

        return fileList.length > 0;
    }


    /**
     * Returns map of old file url → new file url
     */
    public Map<String, String> getMigrationMap() {
        return migrationMap;
    }
}
