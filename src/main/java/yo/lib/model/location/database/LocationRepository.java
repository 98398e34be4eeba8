/*
 * Keeps an observable map from location id to LocationEntity in step with LocationInfoCollection
 * and persists it through LocationDao. readFromDatabase loads stored rows into the collection.
 * observeLocationInfoCollection then mirrors each added or removed info into the map, with one
 * change listener per entity kept in myInfoListeners. An info change flags its entity savePending
 * and invalidates the value, whose doValidate calls save. save runs one SaveTask at a time and
 * queues a single follow-up when asked again, while removals are deleted by separate IO tasks.
 * Reads, writes and saves check that they run on the main thread, some only while main-thread
 * protection is enabled.
 */
package yo.lib.model.location.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Debug;
import rs.lib.Platform;
import rs.lib.value.ObservableValue;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.Task;
import rs.lib.util.Require;

import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.ServerLocationInfo;

public class LocationRepository extends ObservableValue<Map<String, LocationEntity>> {
	private static final String LOG_TAG = "LocationRepository";
	/**
	 * When false, getEntity, removeEntities, putEntity and onLocationInfoChanged skip their
	 * main-thread check; save, readFromDatabase and storeLocationInfosToDb check regardless.
	 */
	private boolean myIsMainThreadProtectionEnabled = true;
	/**
	 * Non-null while a SaveTask is running; save uses it to choose between starting a task and
	 * only marking a save as pending.
	 */
	private Task myRunningSaveTask;
	/**
	 * Set when save is called during a running task; the finish listener then starts one more
	 * task, so repeated requests collapse into a single follow-up.
	 */
	private boolean myIsSavePending;
	/**
	 * When false, save fails its Require check and returns, and onLocationInfoChanged stops
	 * flagging entities for saving.
	 */
	private boolean myIsStoringToDbEnabled = true;

	/**
	 * Runs when the current SaveTask finishes and first detaches itself from that task. It then
	 * either starts the queued follow-up with the entities flagged since the last batch, or clears
	 * myRunningSaveTask so the next save starts fresh.
	 */
	private EventListener onSaveTaskFinish = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			Debug.log(LOG_TAG, "onSaveTaskFinish()");
			// This is read before myRunningSaveTask is replaced, so the time is for the task that
			// just finished.
			Debug.log(LOG_TAG, "onEvent: save complete, time=" + (System.currentTimeMillis() - myRunningSaveTask.getStartMs()) + " ms");
			myRunningSaveTask.onFinishSignal.remove(this);
			if (myIsSavePending) {
				myIsSavePending = false;
				Debug.log(LOG_TAG, "restarting save task ...");
				myRunningSaveTask = new SaveTask(getEntitiesForSaving());
				myRunningSaveTask.setName("myRunningSaveTask");
				myRunningSaveTask.onFinishSignal.add(onSaveTaskFinish);
				try {
					myRunningSaveTask.start();
				} catch (OutOfMemoryError e) {
					Debug.error(LOG_TAG + ", myRunningSaveTask.start(), OutOfMemory");
				}
			} else {
				myRunningSaveTask = null;
				Debug.log(LOG_TAG, "save finished");
			}
		}
	};

	public LocationRepository() {
		// The value starts as an empty ConcurrentHashMap, which getData hands back and the methods
		// below edit in place.
		super(new ConcurrentHashMap());
	}
	
	public void readFromDatabase() {
		Require.checkMainThread();
		try {
			readLocationInfosFromDb(OptionsDatabase.geti().locationDao());
		}
		catch (JSONException e) {
			// The only JSONException comes from parsing the built-in record, and it is rethrown
			// unchecked.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * True only when the location table counts zero ids; the query runs on the calling thread.
	 */
	public static final boolean migrationFromOptionsNeeded() {
		return OptionsDatabase.geti().locationDao().getCount() == 0;
	}

	/**
	 * Writes every info in the collection synchronously, keyed by its normalized id, in a single
	 * insertAll transaction; a row with the same id is replaced.
	 */
	public void storeLocationInfosToDb() {
		Require.checkMainThread();
		Debug.log(LOG_TAG, "storeLocationInfosToDb");
		Map<String, LocationInfo> locationInfos = LocationInfoCollection.geti().getMap();
		List<LocationEntity> list = new ArrayList(locationInfos.size());
		for (String id : locationInfos.keySet()) {
			String normalizedId = LocationUtil.normalizeId(id);
			Debug.log(LOG_TAG, "storeLocationInfosToDb: storing %s", normalizedId);
			LocationEntity entity = new LocationEntity();
			entity.locationId = normalizedId;
			// The info is looked up by its original id, while the row key is the normalized form.
			entity.locationInfo = LocationInfoCollection.geti().get(id);
			list.add(entity);
		}
		LocationEntity[] entities = new LocationEntity[list.size()];
		list.toArray(entities);
		OptionsDatabase.geti().locationDao().insertAll(entities);
	}

	/**
	 * Loads every row and puts into the collection each info that is not already there, adding a
	 * district's city first. Finally it adds the built-in record when no row has its id.
	 */
	private void readLocationInfosFromDb(LocationDao dao) throws JSONException {
		List<LocationEntity> list = dao.getAll();
		// Rows are keyed by locationId, so if two rows share an id the later one wins.
		Map<String, LocationInfo> map = new HashMap();
		int n = list.size();
		for (int i = 0; i < n; i++) {
			LocationEntity entity = list.get(i);
			map.put(entity.locationId, entity.locationInfo);
		}
		Iterator<Map.Entry<String, LocationInfo>> iterator = map.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, LocationInfo> pair = iterator.next();
			String id = pair.getKey();
			LocationInfo info = pair.getValue();

			// A row whose info has no id is reported and skipped.
			if (info.getId() == null) {
				com.crashlytics.android.Crashlytics.setString("locationId", id);
				com.crashlytics.android.Crashlytics.setString("info.toString()", info.toString());
				com.crashlytics.android.Crashlytics.logException(new IllegalStateException("info.id is null"));
			} else {
				ServerLocationInfo serverInfo = info.getServerInfo();
				// A district needs its city to be present in the collection
				if (serverInfo.isDistrict()) {
					// The city id is normalized before lookup, which matches the normalized keys
					// written by storeLocationInfosToDb.
					String cityId = LocationUtil.normalizeId(serverInfo.getCityId());
					if (LocationInfoCollection.geti().get(cityId) == null) {
						LocationInfo cityInfo = map.get(cityId);
						if (cityInfo == null) {
							com.crashlytics.android.Crashlytics.setString("id", id);
							com.crashlytics.android.Crashlytics.setString("cityId", cityId);
							com.crashlytics.android.Crashlytics.logException(new IllegalStateException("cityInfo missing"));
							// A district whose city is absent both from the collection and the
							// database is skipped.
							continue;
						}
						// The city is taken from the database rows even before its own turn in the
						// loop comes, and the later get check keeps it from being put twice.
						LocationInfoCollection.geti().put(cityInfo);
					}
				}

				// An info already in the collection is kept, and the stored copy does not
				// overwrite it.
				if (LocationInfoCollection.geti().get(id) == null) {
					LocationInfoCollection.geti().put(info);
				}
			}
		}
		// Oxford is always added when the database does not contain it
		if (!map.containsKey("gn:2640729")) {
			// The constant must parse and readJson must accept it; either failure becomes a
			// RuntimeException out of readFromDatabase.
			JSONObject json = new JSONObject(OXFORD_LOCATION_INFO_NODE_STRING);
			LocationInfo info = new LocationInfo(null);
			if (!info.readJson(json)) {
				throw new RuntimeException("oxford data are broken");
			} else {
				LocationInfoCollection.geti().put(info);
			}
		}
	}

    /**
     * Writes a fixed batch on an IO executor; the list is taken when the task is created, so
     * entities flagged afterwards wait for the next task.
     */
    private class SaveTask extends IOExecutorTask {
        private final List<LocationEntity> myEntities;

        public SaveTask(List<LocationEntity> entities) {
            myEntities = entities;
        }

        @Override
        protected void doRun() {
            Debug.log(LOG_TAG, "SaveTask() start");
            Debug.log(LOG_TAG, "SaveTask() performSave: entities %d", myEntities.size());
            LocationEntity[] entities = new LocationEntity[myEntities.size()];
            myEntities.toArray(entities);
            // insertAll replaces existing rows, so a re-saved entity overwrites its previous row.
            OptionsDatabase.geti().locationDao().insertAll(entities);
            Debug.log(LOG_TAG, "SaveTask() finish");
        }
    }

    /**
     * The base class validates first, and then save starts or queues a write.
     */
    @Override
    protected void doValidate() {
        super.doValidate();
        save();
    }

    /**
     * Starts a SaveTask for the entities flagged savePending, or only sets myIsSavePending when a
     * task is already running; throws when called off the main thread.
     */
    private void save() {
        Debug.log(LOG_TAG, "save()");
        Require.isTrue(myIsStoringToDbEnabled, "Storing disabled!");
        if (!myIsStoringToDbEnabled) {
            return;
        }

        if (Thread.currentThread() != Platform.getInstance().mainThreadController.getThread()) {
            throw new RuntimeException("Not main thread");
        }

        // A save requested while saving runs once the current task finishes
        if (myRunningSaveTask != null) {
            Debug.log(LOG_TAG, "save: Attemt to save while saving");
            myIsSavePending = true;
            return;
        }
        Debug.log(LOG_TAG, "saving...");
        // getEntitiesForSaving clears the flags it collects, so a change that arrives during the
        // write flags the entity again for the follow-up.
        myRunningSaveTask = new SaveTask(getEntitiesForSaving());
        myRunningSaveTask.setName("myRunningSaveTask");
        myRunningSaveTask.onFinishSignal.add(onSaveTaskFinish);
        try {
            myRunningSaveTask.start();
        } catch (OutOfMemoryError e) {
        }
    }

    /**
     * Collects the entities flagged savePending and clears each flag as it goes, so each change
     * goes into one batch. For example, A flagged and B not gives [A], and A is no longer flagged;
     * an empty map gives an empty list.
     */
    private List<LocationEntity> getEntitiesForSaving() {
        Map<String, LocationEntity> entityMap = getData();
        List<LocationEntity> list = new ArrayList<LocationEntity>();
        for (String key : entityMap.keySet()) {
            LocationEntity entity = entityMap.get(key);
            if (entity.savePending) {
                list.add(entity);
                entity.savePending = false;
            }
        }
        return list;
    }

    /**
     * Removes the entity stored under the info's id and deletes its row; an id with no entity
     * makes removeEntities return without doing anything.
     */
    private void onLocationInfoRemoved(LocationInfo info) {
        LocationEntity entity = getData().get(info.getId());
        Debug.log(LOG_TAG, "onLocationInfoRemoved: %s has entity %b", info.getId(), entity != null);
        removeEntities(java.util.Collections.singletonList(info.getId()));
    }

    /**
     * The stored entity is reused only when it already holds this same info object; otherwise a
     * fresh entity is built and putEntity swaps the listeners.
     */
    private void onLocationInfoAdded(LocationInfo info) {
        LocationEntity entity = getData().get(info.getId());
        // A new info for a held id goes into a new entity, so putEntity still sees the stored
        // entity's old info and moves its listener over.
        if (entity == null || entity.locationInfo != info) {
            entity = new LocationEntity();
            entity.locationId = info.getId();
        }
        entity.locationInfo = info;
        putEntity(entity);
    }

    private boolean myObservingInfoCollection;

    /**
     * May be called only once, and a second call throws; this class does not remove the listeners
     * added here.
     */
    public void observeLocationInfoCollection() {
        if (myObservingInfoCollection) {
            throw new IllegalStateException("Already observing");
        }
        LocationInfoCollection.geti().onInfoAdded.add(new EventListener<LocationInfo>() {
            @Override
            public void onEvent(LocationInfo info) {
                onLocationInfoAdded(info);
            }
        });
        LocationInfoCollection.geti().onInfoRemoved.add(new EventListener<LocationInfo>() {
            @Override
            public void onEvent(LocationInfo info) {
                onLocationInfoRemoved(info);
            }
        });
        myObservingInfoCollection = true;
        // Infos read before observing get their entities too.
        for (LocationInfo info : LocationInfoCollection.geti().getMap().values()) onLocationInfoAdded(info);
    }

    /**
     * Returns null for an unknown id and does not touch the database.
     */
    public LocationEntity getEntity(String id) {
        if (myIsMainThreadProtectionEnabled && Thread.currentThread() != Platform.getInstance().mainThreadController.getThread()) {
            throw new RuntimeException("Not main thread");
        }
        return getData().get(id);
    }

    /**
     * Drops the matching entities and their listeners from memory at once, then deletes their rows
     * in the background. Ids with no entity are ignored, and if none match nothing is deleted. Off
     * the main thread, which needs protection disabled, the delete is posted through the platform
     * handler.
     */
    public void removeEntities(List<String> ids) {
        final boolean mainThread = Thread.currentThread() == Platform.getInstance().mainThreadController.getThread();
        if (myIsMainThreadProtectionEnabled && !mainThread) {
            throw new RuntimeException("Not main thread");
        }

        final List<LocationEntity> entities = new ArrayList<LocationEntity>(ids.size());
        for (int i = 0; i < ids.size(); i++) {
            LocationEntity entity = getData().get(ids.get(i));
            if (entity != null) {
                entities.add(entity);
            }
        }
        if (entities.isEmpty()) {
            return;
        }
        Debug.log(LOG_TAG, "removeEntities: %d", entities.size());

        // Memory is updated before the database delete, so getEntity already returns null while
        // the row still exists.
        for (int i = 0; i < entities.size(); i++) {
            removeEntity(entities.get(i));
        }

        if (mainThread) {
            deleteEntitiesAsync(entities);
        } else {
            Platform.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    deleteEntitiesAsync(entities);
                }
            });
        }
    }

    /**
     * The whole list is deleted in one delete call, and so in one transaction.
     */
    private void deleteEntitiesAsync(final List<LocationEntity> entities) {
        new IOExecutorTask() {
            @Override
            protected void doRun() {
                Debug.log(LOG_TAG, "DeleteTask: run count %d", entities.size());
                LocationEntity[] array = new LocationEntity[entities.size()];
                entities.toArray(array);
                OptionsDatabase.geti().locationDao().delete(array);
                Debug.log(LOG_TAG, "DeleteTask: finished");
            }
        }.start();
    }

    /**
     * Removes the map entry and detaches the change listener registered for this id, if there is
     * one.
     */
    private void removeEntity(LocationEntity entity) {
        Debug.log(LOG_TAG, "removeEntity: %s", entity.locationId);
        getData().remove(entity.locationId);
        EventListener listener = myInfoListeners.remove(entity.locationId);
        if (listener != null) {
            entity.locationInfo.onChange.remove(listener);
        }
    }

    /**
     * Adds or replaces the entity for its id and keeps one change listener per id on the current
     * info. A new id gets a listener, and a replacement with a different info object moves the
     * listener from the old info to the new one. The same info object is just stored again.
     */
    public void putEntity(final LocationEntity entity) {
        if (myIsMainThreadProtectionEnabled && Thread.currentThread() != Platform.getInstance().mainThreadController.getThread()) {
            throw new RuntimeException("Not main thread");
        }
        Map<String, LocationEntity> entityMap = getData();
        boolean isNew = !entityMap.containsKey(entity.locationId);

        // The stored entity holds a different info object, so its listener is moved over
        boolean removeInfoListener = !isNew && entityMap.get(entity.locationId).locationInfo != entity.locationInfo;
        if (removeInfoListener) {
            EventListener listener = myInfoListeners.remove(entity.locationId);
            entityMap.get(entity.locationId).locationInfo.onChange.remove(listener);
        }

        if (isNew || removeInfoListener) {
            EventListener newListener = new EventListener<Event>() {
                @Override
                public void onEvent(Event event) {
                    // The listener reads entity.locationInfo when it fires, not the info it was
                    // added to.
                    onLocationInfoChanged(entity.locationInfo);
                }
            };
            myInfoListeners.put(entity.locationId, newListener);
            entity.locationInfo.onChange.add(newListener);
        }
        
        entityMap.put(entity.locationId, entity);
        Debug.trace(LOG_TAG, "putEntity: entities %d, info listeners count %d", entityMap.size(), myInfoListeners.size());
        // Invariant: one listener per entity, and a mismatch fails this check.
        Require.equal(myInfoListeners.size(), entityMap.size());

        if (!myIsStoringToDbEnabled) {
        }
    }

    /**
     * Reached from an info's change listener; it re-puts the entity, marks it savePending and
     * invalidates, which leads to a save. Throws if the id has no entity.
     */
    private void onLocationInfoChanged(LocationInfo info) {
        if (myIsMainThreadProtectionEnabled && Thread.currentThread() != Platform.getInstance().mainThreadController.getThread()) {
            throw new RuntimeException("Not main thread");
        }
        Debug.log(LOG_TAG, "onLocationInfoChanged: %s", info.getId());
        LocationEntity entity = getData().get(info.getId());
        if (entity == null) {
            throw new IllegalStateException("Entity NOT present for " + info.getId());
        }
        entity.locationInfo = info;
        // entity already holds this info, so putEntity only re-puts it and adds no listener.
        putEntity(entity);
        if (!myIsStoringToDbEnabled) {
            return;
        }

        // The flag is set before invalidate so that getEntitiesForSaving picks this entity up.
        entity.savePending = true;
        invalidate();
    }

    public void setMainThreadProtectionEnabled(boolean enabled) {
        myIsMainThreadProtectionEnabled = enabled;
    }

    public void setStoringToDbEnabled(boolean enabled) {
        myIsStoringToDbEnabled = enabled;
    }

    /**
     * One listener per entity id, added in putEntity and removed in putEntity or removeEntity; its
     * size must match the entity map's.
     */
    private Map<String, EventListener> myInfoListeners = new HashMap<String, EventListener>();

    /**
     * The built-in Oxford record, parsed in readLocationInfosFromDb when the database has no Oxford row.
     */
    public static final String OXFORD_LOCATION_INFO_NODE_STRING = "        {\n            \"landscape\": \"com.yowindow.village\",\n\t\t    \"server\": {\n                \"id\": \"gn:2640729\",\n                \"name\": \"Oxford\",\n                \"path\": \"2635167/6269131/2640729\",\n                \"latitude\": \"51.75\",\n                \"longitude\": \"-1.26\",\n                \"e_time_zone\": \"01:00\",\n                \"season_map\": \"02.15:naked/04.01:spring/06.01:summer/09.15:autumn/11.01:naked/12.15:winter\",\n                \"icao\": \"EGTK\",\n                \"e_digest\": \"c2f98733a6e2bbcce98286a1694b0d47_01:00\"\n            }\n        }\n\t    ]\n    }";

}
