package yo.lib.model.landscape.cache;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * The cached landscape showcase: its version timestamp and group count as the server sent them.
 */
@Entity(tableName = "landscape_showcase")
public class ShowcaseEntity {
	/**
	 * Not generated: store() sets it to the server's showcase version.
	 */
	@PrimaryKey
	public long id;

	@NonNull
	@ColumnInfo(name = "timestamp")
	public String versionTimestamp;

	@ColumnInfo(name = "group_count")
	public int groupCount;

	/**
	 * True only for a showcase stored by the first load; an update with changes clears it.
	 */
	@ColumnInfo(name = "is_first_load")
	public boolean isFirstLoad;

	/**
	 * Time of the last server check that succeeded, in ms.
	 */
	@ColumnInfo(name = "version_check_timestamp")
	public long versionCheckTimestamp;
}
