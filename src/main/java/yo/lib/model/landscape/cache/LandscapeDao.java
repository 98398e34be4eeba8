/*
 * Room access to the landscape table: inserts replace rows with a clashing key, and getAll reads
 * every row.
 */
package yo.lib.model.landscape.cache;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface LandscapeDao {
	@Insert(onConflict = OnConflictStrategy.REPLACE)
	void insertAll(LandscapeInfoEntity... infos);

	@Query("SELECT * FROM landscape")
	List<LandscapeInfoEntity> getAll();
}
