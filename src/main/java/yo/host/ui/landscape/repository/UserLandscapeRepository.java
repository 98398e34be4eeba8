/*
 * Loads the user's own landscapes from disk and marks them as selected user landscapes, first
 * migrating legacy files when any exist. loadItems returns the list directly and also swaps an
 * index of the items by id into place through the platform handler. getItem reads that index on
 * the main thread.
 */
package yo.host.ui.landscape.repository;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.lib.Debug;
import rs.lib.Platform;
import rs.lib.collection.CollectionUtil;
import rs.lib.util.Require;

import yo.host.HostController;
import yo.host.model.ViewItemCache;
import yo.host.ui.landscape.LandscapeItem;
import yo.host.ui.landscape.LandscapeMigrationHelper;
import yo.lib.skyeraser.core.LandscapeFiles;

public class UserLandscapeRepository {
    private Map<String, LandscapeItem> itemsById = new HashMap<>();
    private Context appContext;
    private UserLandscapeStorage storage;
    private LandscapeFiles landscapeFiles;
    private Handler handler;

    public UserLandscapeRepository(Context context) {
        this.appContext = Platform.getInstance().getContext();
        this.handler = Platform.getInstance().getHandler();
        this.landscapeFiles = new LandscapeFiles(context);
        // LandscapeFiles and storage use the passed context, while appContext and handler come
        // from the platform.
        this.storage = new UserLandscapeStorage("user", context);
    }

    public List<LandscapeItem> loadItems() {
        long start = System.currentTimeMillis();
        LandscapeMigrationHelper migrationHelper = new LandscapeMigrationHelper();
        if (migrationHelper.hasLegacyFiles()) {
            // migrate errors are not critical
            boolean migrateOk = migrationHelper.migrate(this.appContext);
            Debug.log("UserLandscapeRepository", "loadInfoAndViewItems: finished ok=%b", migrateOk);
            final ViewItemCache viewItemCache = HostController.getInstance().getModel().getViewItemCache();
            final Map<String, String> migrationMap = migrationHelper.getMigrationMap();
            if (!migrationMap.isEmpty()) {
                // The view item cache receives the migration map inside a task posted to the
                // handler, not on the thread that runs loadItems.
                this.handler.post(new Runnable() {
                    public void run() {
                        viewItemCache.applyMigrationMap(migrationMap);
                    }
                });
            }
        }

        final File userDir = new File(this.landscapeFiles.getPath(1));
        List<LandscapeItem> items = this.storage.load(userDir);
        final Map<String, LandscapeItem> newItemsById = new HashMap<>();
        CollectionUtil.forEach(items, new CollectionUtil.Action<LandscapeItem>() {
            public void run() {
                this.item.isSelected = true;
                this.item.isUserLandscape = true;
                // If items share an id, only the last one stays in the index, while the returned
                // list keeps them all.
                newItemsById.put(this.item.id, this.item);
            }
        });

        // set items in the handler dispatching queue!
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The whole map is swapped inside the posted task, so getItem sees either the old
                // index or the new one, and it returns null for new ids until this task has run.
                itemsById = newItemsById;
            }
        });

        Debug.log("UserLandscapeRepository", "loadInfoAndViewItems: finished with %d items in %d ms", items.size(), System.currentTimeMillis() - start);

        return items;
    }

    public LandscapeItem getItem(String landscapeId) {
        Require.checkMainThread();
        return this.itemsById.get(landscapeId);
    }
}
