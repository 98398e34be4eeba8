/*
 * Loads landscape thumbnails into ImageViews with Picasso and rounds their corners. Remote
 * previews load by URL, tagged with it; local landscapes load their preview file, and when that
 * fails a LandscapeThumbLoadTask generates it and changeEvents reports the item's position.
 * thumbEvents is posted whenever every URL request made so far has finished. Preview paths gather
 * in thumbPaths so cancelAll, dispose and a static dispose timer can cancel requests or evict them
 * from Picasso's memory cache.
 */
package yo.host.ui.landscape.util;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import rs.lib.Debug;
import rs.lib.Platform;
import rs.lib.collection.CollectionUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.geom.Size;
import rs.lib.net.Network;
import rs.lib.util.Require;
import rs.lib.util.Timer;

import yo.host.ui.landscape.LandscapeItem;
import yo.lib.android.utils.DimensionUtils;
import yo.lib.skyeraser.core.LandscapeFiles;
import yo.lib.system.gallery.LandscapeThumbLoadTask;
import yo.lib.yogl.stage.landscape.LandscapeInfo;
import yo.lib.yogl.ui.RoundedTransformation;

public class LandscapeThumbnailLoader {
    /**
     * Static, so a timer started by one loader outlives it; the next loader's constructor stops
     * it, and the cache is not cleared under that loader.
     */
    private static Timer disposeTimer;
    private RoundedTransformation roundTransform;
    private final LandscapeFiles landscapeFiles;

    public Signal changeEvents = new Signal();
    /**
     * Posted on the main handler by onImageDone; dispatches thumbEvents with no payload.
     */
    private Runnable notifyRunnable = new Runnable() {
        @Override
        public void run() {
            thumbEvents.dispatch(null);
        }
    };

    private List<String> thumbPaths = new ArrayList<>();
    private ArrayList<String> fileThumbPaths = new ArrayList<>();
    /**
     * Generating tasks keyed by landscape local path; an entry makes loadLocal skip that landscape
     * until the task reports its file.
     */
    private Map<String, LandscapeThumbLoadTask> loadTasks = new ConcurrentHashMap<>();
    public Signal thumbEvents = new Signal();
    private Set<String> loadedTags = new HashSet<>();
    /**
     * One callback per distinct URL; requesting the same URL again replaces its entry without
     * raising the count that onImageDone compares against.
     */
    private Map<String, ThumbRequestCallback> callbacks = new HashMap<>();
    private Handler handler;
    private boolean disposed;
    private Picasso picasso;
    private Size thumbSize;

    public static class ThumbChangeEvent  extends Event {

        public LandscapeItem item;
        public int position;

        public ThumbChangeEvent(int position, LandscapeItem item) {
            super("change");
            this.position = position;
            this.item = item;
        }
    }

    /**
     * Success and failure both count as done, so a failed URL does not hold back the ready signal.
     */
    private class ThumbRequestCallback implements Callback {
        private final String key;
        public ThumbRequestCallback(String key) {
            this.key = key;
        }

        @Override
        public void onSuccess() {
            LandscapeThumbnailLoader.this.onImageDone(key);
        }

        @Override
        public void onError() {
            LandscapeThumbnailLoader.this.onImageDone(key);
        }
    }

    public LandscapeThumbnailLoader(Context context) {
        handler = Platform.getInstance().getHandler();

        // Stopping a pending timer cancels the cache clear scheduled by an earlier loader's
        // startDisposeTimer.
        if (disposeTimer != null) {
            Debug.log("LandscapeThumbnailLoader", "init: removing dispose timer");
            disposeTimer.stop();
            disposeTimer.onTick.removeAll();
            disposeTimer = null;
        }

        landscapeFiles = new LandscapeFiles(context);
        picasso = Picasso.with(context);
        final int radius = DimensionUtils.dpToPx(context, 5);
        final int margin = 0;
        roundTransform = new RoundedTransformation(radius, margin);
    }


    // Free all resources including memory cache in this method
    public void dispose(boolean clearCache) {
        Require.checkMainThread();
        // Set first, so thumbnail tasks and Picasso callbacks that finish later are ignored.
        disposed = true;
        changeEvents.removeAll();
        thumbEvents.removeAll();
        cancelAll();
        if (clearCache) {
            // Eviction happens only while a dispose timer is pending, because clearCache returns
            // early without one.
            clearCache(picasso, thumbPaths);
        }
    }

    public void cancelAll() {
        for (int i = 0; i < thumbPaths.size(); i++) {
            String tag = thumbPaths.get(i);
            picasso.cancelTag(tag);
        }
    }

    // Setup timer to clear cache on dispose
    public void startDisposeTimer() {
        Debug.log("LandscapeThumbnailLoader", "startDisposeTimer: ...");
        Require.checkMainThread();
        // Ten minutes, or ten seconds in debug builds.
        long interval = (Debug.isDebug ? TimeUnit.SECONDS : TimeUnit.MINUTES).toMillis(10);
        disposeTimer = new Timer(interval, 1);
        // The listener keeps the thumbPaths list itself, not a copy, so paths added after this
        // call are evicted too.
        CacheClearListener listener = new CacheClearListener(picasso, thumbPaths);
        disposeTimer.onTick.add(listener);
        disposeTimer.start();
    }

    protected static class CacheClearListener implements EventListener {
        private final Picasso picasso;
        private final List<String> paths;

        public CacheClearListener(Picasso picasso, List<String> paths) {
            this.picasso = picasso;
            this.paths = paths;
        }

        @Override
        public void onEvent(Object event) {
            onChanged((Event)event);
        }

        public void onChanged(Event e) {
            clearCache(picasso, paths);
        }
    }

    private static void clearCache(final Picasso picasso, List<String> paths) {
        Debug.log("LandscapeThumbnailLoader", "clearCache: items %d", paths.size());
        // With no timer pending, as after a constructor stopped it or an earlier clear disposed
        // it, nothing is evicted; disposing and nulling the shared timer makes later calls do
        // nothing until a new timer starts.
        if (disposeTimer == null) {
            return;
        }
        disposeTimer.dispose();
        disposeTimer = null;

        if (!paths.isEmpty()) {
            CollectionUtil.forEach(paths, new CollectionUtil.Action<String>() {
                @Override
                public void run() {
                    // Each recorded path is parsed as a Uri and evicted from Picasso's memory
                    // cache.
                    picasso.invalidate(Uri.parse(item));
                }
            });
        }
        Debug.log("LandscapeThumbnailLoader", "clearCache: finished");
    }

    public void load(Context context, int position, LandscapeItem item, ImageView imageView) {
        Require.checkMainThread();

        // Each preview path is recorded once, whichever branch loads it.
        if (thumbPaths.indexOf(item.previewPath) == -1) {
            thumbPaths.add(item.previewPath);
        }

        if (item.landscapeInfo != null && LandscapeInfo.isLocal(item.landscapeInfo.getId())) {
            loadLocal(position, imageView, item);
           return;
        }

        // Offline, remote thumbnails are skipped and the view keeps whatever it already shows.
        if (Network.isOffline() && LandscapeInfo.isRemote(item.id)) {
            return;
        }

        loadUrl(context, item.previewPath, imageView);
    }

    private void loadUrl(Context context, String url, ImageView imageView) {
        Require.checkMainThread();
        ThumbRequestCallback callback = new ThumbRequestCallback(url);
        callbacks.put(url, callback);

        // Cancelling the view's earlier request keeps a recycled ImageView from receiving an older
        // image.
        picasso.cancelRequest(imageView);
        RequestCreator requestCreator = picasso.load(url).tag(url);
        requestCreator.placeholder(yo.app.R.drawable.landscape_thumb_placeholder);
        requestCreator.fit();
        requestCreator.transform(roundTransform);
        requestCreator.into(imageView, callback);
    }

    private void loadLocal(final int position, final ImageView imageView, final LandscapeItem item) {
        Require.checkMainThread();
        String localPath = item.landscapeInfo.getLocalPath();

        final File thumbFile = new File(item.previewPath);

        // The placeholder is set before any load, so a recycled view drops its previous thumbnail
        // at once.
        imageView.setImageResource(yo.app.R.drawable.landscape_thumb_placeholder);

        if (fileThumbPaths.indexOf(thumbFile.getAbsolutePath()) == -1) {
            fileThumbPaths.add(thumbFile.getAbsolutePath());
        }

        if (loadTasks.get(localPath) == null) {
            // When the thumbnail can't be loaded, it gets created
            Callback callback = new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError() {
                    // Failing to read the preview file starts generating it; on success Picasso
                    // has already set the image.
                    createThumbnail(position, item);
                }
            };
            RequestCreator requestCreator = picasso.load(item.previewPath);
            requestCreator.placeholder(yo.app.R.drawable.landscape_thumb_placeholder);
            requestCreator.centerCrop();
            // thumbSize must already be set by setSize; the generated thumbnail is requested at
            // the same rounded size.
            requestCreator.resize(Math.round(thumbSize.width), Math.round(thumbSize.height));
            requestCreator.transform(roundTransform);
            requestCreator.into(imageView, callback);
        } else {
            Debug.log("LandscapeThumbnailLoader", "lazyImageLoad: load task already exists. Skipping");
        }
    }

    private void createThumbnail(int position, LandscapeItem item) {
        Require.checkMainThread();
        LandscapeInfo landscapeInfo = item.landscapeInfo;

        final String localPath = landscapeInfo.getLocalPath();

        // One generating task per local path; the loadTasks check in loadLocal keeps a second one
        // from starting.
        Require.isTrue(loadTasks.containsKey(localPath) == false, "Error");

        Debug.log("LandscapeThumbnailLoader", "createThumbnail: %s", localPath);

        final LandscapeThumbLoadTask task = new LandscapeThumbLoadTask();
        task.setLandscapeInfo(landscapeInfo);
        task.setThumbResultListener(new LandscapeThumbLoadTask.OnThumbResultListener() {
            @Override
            public void onThumbFileReady(File thumbFile) {
                Debug.log("LandscapeThumbnailLoader", "onThumbFileReady: %s", thumbFile);

                if (disposed) {
                    return;
                }

                loadTasks.remove(localPath);
                // The new file joins thumbPaths so cache clearing evicts it too, and the change
                // event lets listeners rebind that position.
                thumbPaths.add(thumbFile.getAbsolutePath());

                changeEvents.dispatch(new ThumbChangeEvent(position, item));
            }
        });

        task.setThumbDir(landscapeFiles.getThumbDir());

        loadTasks.put(localPath, task);
        // Width and height are rounded and passed as strings, e.g. a 120.4 by 80.6 size gives
        // "120" and "81".
        task.execute(localPath, String.valueOf(Math.round(thumbSize.width)), String.valueOf(Math.round(thumbSize.height)));
    }

    private void onImageDone(String key) {
        if (disposed) return;
        // A key already counted is ignored, so a URL finishing twice adds to loadedTags only once.
        if (loadedTags.contains(key)) return;
        loadedTags.add(key);
        // The ready signal is posted each time every thumbnail asked for by URL has finished.
        boolean allIsDone = callbacks.size() == loadedTags.size();
        // With three URLs requested, the third finish makes 3 == 3 and posts; a URL requested
        // later raises callbacks, and the signal is posted again when it finishes.
        if (!allIsDone) return;
        this.handler.post(notifyRunnable);
    }

    /**
     * Must be called before any local landscape loads, since resizing and generation read it.
     */
    public void setSize(Size size) {
        this.thumbSize = size;
    }

}
