package yo.lib.model.landscape;

import java.util.List;

import rs.lib.task.ResultTask;

import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.landscape.cache.GroupEntity;
import yo.lib.model.landscape.cache.ShowcaseDao;
import yo.lib.model.landscape.cache.ShowcaseWithGroups;

/**
 * The landscape showcase: the server's groups cached in the database (one showcase row, its id is
 * the showcase version, with its group rows) and in memory. The database calls block, so
 * retrieveShowcase() (when nothing is cached yet), save() and update() run off the main thread.
 */
public class LandscapeShowcaseRepository {
	public static boolean sIsEnabled = false;

	private final OptionsDatabase myDatabase;
	/**
	 * Volatile: save() writes it on the update executor, and getShowcase() reads it on other
	 * threads.
	 */
	private volatile ShowcaseWithGroups myShowcase;
	private CheckShowcaseVersionTask myUpdateTask;

	public LandscapeShowcaseRepository(OptionsDatabase database) {
		myDatabase = database;
	}

	/**
	 * The showcase in memory, or null until it is retrieved or updated.
	 */
	public ShowcaseWithGroups getShowcase() {
		return myShowcase;
	}

	/**
	 * The showcase in memory, read from the database first when there is none (null when the
	 * database has none either).
	 */
	public ShowcaseWithGroups retrieveShowcase() {
		// A null from the database is not kept, so the next call reads again. Once set, the
		// database is not read again.
		if (myShowcase == null) {
			myShowcase = myDatabase.showcaseDao().getShowcaseWithGroups();
		}
		return myShowcase;
	}

	/**
	 * The running update (the version check) when there is one, else a new one, not started. Its
	 * result is the updated showcase, or null with an error when the server could not be read.
	 */
	public ResultTask<ShowcaseWithGroups> requestUpdateTask() {
		// A running task is shared, so callers never start two checks at once. A finished task is
		// replaced.
		if (myUpdateTask == null || !myUpdateTask.isRunning()) {
			myUpdateTask = new CheckShowcaseVersionTask(this);
		}
		return myUpdateTask;
	}

	/**
	 * Stores the showcase with all its groups in place of the stored one, and keeps it in memory.
	 * Groups stored for the first time get their row ids.
	 */
	public void save(final ShowcaseWithGroups showcase) {
		final ShowcaseDao dao = myDatabase.showcaseDao();
		myDatabase.runInTransaction(new Runnable() {
			@Override
			public void run() {
				// The cascade deletes the old groups with the showcase, so the groups inserted
				// below are the only ones stored.
				dao.deleteAll();
				dao.insertAll(showcase.showcase);
				List<GroupEntity> groups = showcase.groups;
				for (int i = 0; i < groups.size(); i++) {
					// showcase_id must name the inserted showcase row, or the foreign key refuses
					// the groups.
					groups.get(i).showcaseId = showcase.showcase.id;
				}
				dao.insertAll(groups.toArray(new GroupEntity[0]));
				// Read back inside the transaction to copy the generated row ids into the
				// in-memory groups, matched by the unique groupId; update(group) needs them.
				List<GroupEntity> stored = dao.getShowcaseWithGroups().groups;
				for (int i = 0; i < stored.size(); i++) {
					for (int j = 0; j < groups.size(); j++) {
						if (groups.get(j).groupId == stored.get(i).groupId) groups.get(j).id = stored.get(i).id;
					}
				}
			}
		});
		// Set only after the transaction returns; if it throws, memory keeps the previous
		// showcase.
		myShowcase = showcase;
	}

	/**
	 * Stores one group's row (its local flags, e.g. after the user saw it).
	 */
	public void update(GroupEntity group) {
		// Room matches the row by id; a group never saved (id 0) changes no row.
		myDatabase.showcaseDao().update(group);
	}
}
