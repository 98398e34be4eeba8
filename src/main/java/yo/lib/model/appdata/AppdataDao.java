package yo.lib.model.appdata;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

/**
 * Calls block, so they run off the main thread.
 */
@Dao
public interface AppdataDao {
	/** Adds the files or replaces the expiration time of those already present. */
	@Insert(onConflict = OnConflictStrategy.REPLACE)
	void insertAll(AppdataFileEntity... entities);

	/**
	 * Deletes by the primary key, file_path; a path with no row changes nothing.
	 */
	@Delete
	void delete(AppdataFileEntity... entities);

	@Query("SELECT * FROM appdata_files")
	List<AppdataFileEntity> getAll();

	/** The files whose expiration time is before gmt (same text form as expirationGmt). */
	@Query("SELECT * FROM appdata_files WHERE expiration_gmt < :gmt")
	List<AppdataFileEntity> findExpired(String gmt);
}
