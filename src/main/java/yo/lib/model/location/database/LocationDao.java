/*
 * Room access to the location table: bulk reads, lookup by id, count and deletes; an insert with
 * an existing locationId replaces that row.
 */
package yo.lib.model.location.database;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface LocationDao {
	@Insert(onConflict = OnConflictStrategy.REPLACE)
	void insertAll(LocationEntity... entities);

	@Delete
	void delete(LocationEntity... entities);

	@Query("DELETE FROM location")
	int deleteAll();

	@Query("SELECT COUNT(locationId) FROM location")
	int getCount();

	@Query("SELECT * FROM location")
	List<LocationEntity> getAll();

	/**
	 * Room returns null when no row matches.
	 */
	@Query("SELECT * FROM location WHERE locationId LIKE :locationId LIMIT 1")
	LocationEntity getEntity(String locationId);
}
