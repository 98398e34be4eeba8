package yo.lib.model.database;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import rs.lib.Platform;

import yo.lib.model.appdata.AppdataDao;
import yo.lib.model.landscape.cache.LandscapeDao;
import yo.lib.model.landscape.cache.ShowcaseDao;
import yo.lib.model.location.database.LocationDao;

/**
 * The app's Room database, schema version 4 (see OptionsDatabase_Impl, the generated code; it is
 * not annotation-processed). geti() opens it once; after close() the next geti() opens it again.
 * Queries are allowed on the main thread, where LocationRepository reads the locations.
 */
public abstract class OptionsDatabase extends RoomDatabase {
	public static final String DATABASE_NAME = "options.db";

	private static OptionsDatabase instance;

	/**
	 * Synchronized so that two threads calling first cannot each build a database on the same
	 * file.
	 */
	public static synchronized OptionsDatabase geti() {
		if (instance == null) {
			instance = Room.databaseBuilder(Platform.getInstance().getContext(), OptionsDatabase.class, DATABASE_NAME)
					.allowMainThreadQueries()
					.build();
		}
		return instance;
	}

	public abstract LocationDao locationDao();

	public abstract ShowcaseDao showcaseDao();

	public abstract LandscapeDao landscapeDao();

	public abstract AppdataDao appdataDao();

	@Override
	public void close() {
		// Same lock as geti(). Only the current instance clears the field, so closing an older
		// instance never drops a newer one.
		synchronized (OptionsDatabase.class) {
			if (instance == this) instance = null;
		}
		super.close();
	}
}
