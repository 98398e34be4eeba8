package yo.lib.model.landscape.cache;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;
import androidx.room.Update;

@Dao
public interface ShowcaseDao {
	/**
	 * REPLACE on the primary key, which is the showcase version.
	 */
	@Insert(onConflict = OnConflictStrategy.REPLACE)
	void insertAll(ShowcaseEntity... entities);

	/**
	 * REPLACE also applies to the unique group_id: the old row with that group id is removed
	 * first.
	 */
	@Insert(onConflict = OnConflictStrategy.REPLACE)
	void insertAll(GroupEntity... entities);

	/**
	 * Matches by primary key; when no row matches, nothing changes.
	 */
	@Update
	void update(ShowcaseEntity showcaseEntity);

	@Update
	void update(GroupEntity groupEntity);

	/** Groups go with their showcase (ON DELETE CASCADE). */
	@Query("DELETE FROM landscape_showcase")
	void deleteAll();

	/** The showcase with its groups, or null when there is none. */
	@Transaction
	@Query("SELECT * FROM landscape_showcase ORDER BY 'id' LIMIT 1")
	ShowcaseWithGroups getShowcaseWithGroups();
}
