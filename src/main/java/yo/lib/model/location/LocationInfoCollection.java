package yo.lib.model.location;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import rs.lib.event.EventDispatcher;

/**
 * Every LocationInfo the app holds, by normalized id. onInfoAdded and onInfoRemoved dispatch the
 * LocationInfo.
 */
public class LocationInfoCollection {
	private static LocationInfoCollection instance;

	public EventDispatcher<LocationInfo> onInfoAdded = new EventDispatcher<>();
	public EventDispatcher<LocationInfo> onInfoRemoved = new EventDispatcher<>();

	/**
	 * Other threads may read it while the main thread changes it. ConcurrentHashMap refuses null
	 * keys, so an info id must not be null when it is put.
	 */
	private final Map<String, LocationInfo> myMap = new ConcurrentHashMap<>();

	public static synchronized LocationInfoCollection geti() {
		if (instance == null) instance = new LocationInfoCollection();
		return instance;
	}

	public Map<String, LocationInfo> getMap() {
		return myMap;
	}

	/** The info of the id (normalized first), or null. */
	public LocationInfo get(String id) {
		if (id == null) return null;
		// Lookups normalize the id, but put() uses info.getId() as is, so an info is found only
		// when its id is already normalized.
		return myMap.get(LocationUtil.normalizeId(id));
	}

	/** Adds the info, or replaces the one of the same id. */
	public void put(LocationInfo info) {
		LocationInfo old = myMap.put(info.getId(), info);
		// Replacing an info with another object dispatches only onInfoAdded. Putting the same
		// object again dispatches nothing.
		if (old != info) onInfoAdded.dispatch(info);
	}

	public void remove(String id) {
		LocationInfo info = myMap.remove(LocationUtil.normalizeId(id));
		if (info != null) onInfoRemoved.dispatch(info);
	}

	/** A copy of the ids held now. */
	public Set<String> cloneCollectedIds() {
		// A copy, so callers may iterate while the map changes.
		return new HashSet<>(myMap.keySet());
	}
}
