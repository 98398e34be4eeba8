/*
 * Builds the showcase and appdata repositories over the database that OptionsDatabase.geti()
 * returns, and keeps them in a static singleton reached through geti().
 */
package yo.lib.model.repository;

import yo.lib.model.appdata.AppdataRepository;
import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.landscape.LandscapeShowcaseRepository;

/**
 * The app's repositories kept in the options database; init() creates them at startup.
 */
public class YoRepository {
	private static YoRepository instance;

	private final LandscapeShowcaseRepository myShowcaseRepository;
	private final AppdataRepository myAppdataRepository;

	private YoRepository(OptionsDatabase database) {
		myShowcaseRepository = new LandscapeShowcaseRepository(database);
		myAppdataRepository = new AppdataRepository(database);
	}

	public static void init() {
		// Each call replaces the instance with new repositories, so references taken earlier from
		// geti() keep the old ones.
		instance = new YoRepository(OptionsDatabase.geti());
	}

	/**
	 * Null until init() has run.
	 */
	public static YoRepository geti() {
		return instance;
	}

	public LandscapeShowcaseRepository getShowcaseRepository() {
		return myShowcaseRepository;
	}

	public AppdataRepository getAppDataRepository() {
		return myAppdataRepository;
	}
}
