package yo.lib.yogl.stage.landscape;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.landscape.cache.LandscapeInfoEntity;
import yo.lib.yogl.landscape.LandscapeIdValidator;

/**
 * The landscapes the app knows, by id: the built-in ones, and the rows of the landscape table,
 * read when first asked for (any thread).
 */
public class LandscapeInfoCollection {
	/**
	 * It is made and filled under the class lock in geti(). The concurrent map then serves any
	 * thread.
	 */
	private static LandscapeInfoCollection instance;

	private final Map<String, LandscapeInfo> myMap = new ConcurrentHashMap<>();

	public static synchronized LandscapeInfoCollection geti() {
		if (instance == null) {
			instance = new LandscapeInfoCollection();
			// The table is read on whichever thread first asks for the collection.
			List<LandscapeInfoEntity> entities = OptionsDatabase.geti().landscapeDao().getAll();
			for (int i = 0; i < entities.size(); i++) {
				LandscapeInfoEntity entity = entities.get(i);
				instance.myMap.put(entity.landscapeId, new LandscapeInfo(entity));
			}
			// Built-in ids replace their stored infos. The row (new, notified) is kept, and the
			// manifest is made here.
			for (String id : LandscapeIdValidator.nativeIds) {
				// A stored info was built from its row, so this returns that same row rather than
				// a fresh one.
				LandscapeInfoEntity row = instance.myMap.containsKey(id) ? instance.myMap.get(id).requestEntity() : null;
				instance.myMap.put(id, new LandscapeInfo(id, nativeManifest(id), row));
			}
		}
		return instance;
	}

	/** The info of the landscape, or null. */
	public LandscapeInfo get(String id) {
		return id == null ? null : myMap.get(id);
	}

	public void put(LandscapeInfo info) {
		myMap.put(info.getId(), info);
	}

	public void remove(String id) {
		myMap.remove(id);
	}

	/** Each info saves its own row (LandscapeInfo.apply()): nothing is left to save here. */
	public void apply() {
	}

	/** A built-in landscape is named by the last part of its id ("com.yowindow.village": Village). */
	private static LandscapeManifest nativeManifest(String id) {
		// The id must not end in a dot, since the first letter is read with charAt(0).
		String name = id.substring(id.lastIndexOf('.') + 1);
		name = Character.toUpperCase(name.charAt(0)) + name.substring(1);
		// A built-in landscape has one view, "day", with entrance mode 1.
		return new LandscapeManifest(name, Collections.singletonList(new LandscapeViewManifest("day", 1)));
	}
}
