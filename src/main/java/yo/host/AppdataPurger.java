/*
 * Throttles and runs cleanup of app data. purge() starts a purge at most once a day, or once a
 * minute in debug builds, by checking and then advancing a stored next-purge time, and it hands a
 * task list to the task manager. The list may hold a general appdata purge, added when the remote
 * config flag is on, and a task that deletes downloaded photo landscape folders that are no longer
 * referenced. Referenced landscapes are gathered from the collected locations, the village
 * landscape, the wallpaper landscape and the geo location's landscape, and folder names are
 * matched against their short ids.
 */
package yo.host;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashSet;
import java.util.Set;

import com.crashlytics.android.Crashlytics;

import rs.lib.Debug;
import rs.lib.task.SimpleTask;
import rs.lib.task.Task;
import rs.lib.task.TaskList;
import rs.lib.thread.TaskManager;
import rs.lib.time.Time;

import yo.host.model.prefs.AppPrefs;
import yo.lib.model.appdata.PurgeAppdataFilesTask;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.server.LandscapeServer;
import yo.lib.skyeraser.util.FileEraser;
import yo.lib.yogl.stage.landscape.LandscapeInfo;
import yo.lib.yogl.stage.landscape.LandscapeInfoCollection;
import yo.lib.yogl.stage.landscape.photo.PhotoLandscape;
import yo.wallpaper.model.settings.WallpaperSettings;

public class AppdataPurger {

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in int arithmetic before it widens to long.
     */
    private final static long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000;

    public void purge() {
        Debug.log("onPurgeTime()");
        long nextTime = AppPrefs.getNextPurgeTime();
        long now = Time.getCurrentGmt();
        // A NaN time means no purge has been scheduled yet, so the first call always purges; after
        // that, a call runs only once now has passed the stored time.
        if (Time.isNaN(nextTime) || now > nextTime) {
            long period = (Debug.isDebug) ? 60 * 1000 : ONE_DAY_MILLIS;
            // The next time is stored before the task runs, so a failing purge is not retried
            // until the period has passed.
            AppPrefs.setNextPurgeTime(now + period);
            Task task = createPurgeTask();
            TaskManager.getInstance().run(task);
        }
    }

    private Task createPurgeTask() {
        TaskList result = new TaskList();
        RemoteConfig prefs = HostController.getInstance().getRemoteConfig();
        if (prefs.getBoolean("purge_appdata")) {
            result.add(new PurgeAppdataFilesTask());
        }
        Set<String> usedLocationIds = LocationInfoCollection.geti().cloneCollectedIds();
        Task purgeTask = createPhotoLandscapePurgeTask(usedLocationIds);
        if (purgeTask != null) {
            result.add(purgeTask);
        }
        return result;
    }

    /**
     * Builds purge task for a photo landscapes based on a list of used location ids.
     */
    private Task createPhotoLandscapePurgeTask(Set<String> usedLocationIds) {
        final File landscapeDir = LandscapeServer.resolveFile("landscape");
        if (!landscapeDir.exists()) {
            // as there is no such folder, no purge required
            return null;
        }

        final Set<String> remoteIds = new HashSet<String>();
        LocationInfoCollection lic = LocationInfoCollection.geti();
        for (String locationId : usedLocationIds) {
            LocationInfo info = lic.get(locationId);
            // a collected id whose info is gone has no landscape to keep
            if (info == null) continue;
            ServerLocationInfo serverInfo = info.getServerInfo();
            // A district whose city is missing from the collection is reported and skipped, so its
            // landscape does not protect any folder.
            if (serverInfo.isDistrict()) {
                String cityId = LocationUtil.normalizeId(serverInfo.getCityId());
                if (LocationInfoCollection.geti().get(cityId) == null) {
                    Crashlytics.setString("locationId", locationId);
                    Crashlytics.setString("cityId", cityId);
                    Crashlytics.logException(new IllegalStateException("cityInfo missing"));
                    continue;
                }
            }
            String landscapeId = info.resolveLandscapeId();
            // Only remote landscapes are downloaded into this folder, so local ids have nothing
            // here to keep.
            if (!LandscapeInfo.isRemote(landscapeId)) {
                continue;
            }
            remoteIds.add(PhotoLandscape.parseShortId(landscapeId));
        }

        if (LandscapeInfo.isRemote("com.yowindow.village")) {
            remoteIds.add(PhotoLandscape.parseShortId("com.yowindow.village"));
        }

        String landscapeId = WallpaperSettings.getLandscapeId();
        if (LandscapeInfo.isRemote(landscapeId)) {
            remoteIds.add(PhotoLandscape.parseShortId(landscapeId));
        }

        GeoLocationInfo gi = HostController.getInstance().getModel().getHostState().getGeoLocationInfo();
        if (gi != null) {
            String landscape = gi.getLandscape();
            if (LandscapeInfo.isRemote(landscape)) {
                remoteIds.add(PhotoLandscape.parseShortId(landscape));
            }
        }

        // The filter selects what to delete while listing: returning true marks a folder for
        // removal, and plain files and kept folders return false.
        File[] files = landscapeDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                File file = new File(dir, filename);
                if (!file.isDirectory()) {
                    // keep other files
                    return false;
                }

                if (remoteIds.contains(filename)) {
                    // this folder landscape id is used by one of locations collected
                    return false;
                }

                // The folder name is turned back into a full landscape id so that its info can be
                // looked up.
                String landscapeId = LandscapeServer.resolvePhotoLandscapeUrl(filename);
                LandscapeInfo li = LandscapeInfoCollection.geti().get(landscapeId);
                if (li == null) {
                    // landscape info missing: report it, the folder is still removed
                    // the key is set first, so the report carries it
                    Crashlytics.setString("landscapeId", landscapeId);
                    Crashlytics.logException(new RuntimeException("info missing for a photo landscape on disk while purging"));
                }
                return true;
            }
        });
        // listFiles returns null on an I/O error, and then no purge task is created.
        if (files == null) {
            return null;
        }
        if (files.length > 0) {
            Debug.log("createPurgeUnusedServerPhotoLandscapesTask: total to remove " + files.length);
        }
        // Deletion is deferred until the task runs, and it works on the file list chosen at this
        // moment.
        return new SimpleTask() {
                @Override
                protected void doRun() {
                    for (File file : files) {
                        Debug.log("createPurgeUnusedServerPhotoLandscapesTask: removing " + file.getAbsolutePath());
                        FileEraser.erase(file);
                    }
                }
            };
    }

}
