package yo.lib.yogl.stage.landscape;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.landscape.cache.LandscapeInfoEntity;

/**
 * The landscapes the app knows, by id: read from the landscape table when first asked for (any
 * thread).
 */
public class LandscapeInfoCollection {
	private static LandscapeInfoCollection instance;

	private final Map<String, LandscapeInfo> myMap = new ConcurrentHashMap<>();

	public static synchronized LandscapeInfoCollection geti() {
		if (instance == null) {
			instance = new LandscapeInfoCollection();
			List<LandscapeInfoEntity> entities = OptionsDatabase.geti().landscapeDao().getAll();
			for (int i = 0; i < entities.size(); i++) {
				LandscapeInfoEntity entity = entities.get(i);
				instance.myMap.put(entity.landscapeId, new LandscapeInfo(entity));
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
}
