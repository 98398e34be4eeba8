package yo.lib.model.location.database;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.Index;
import androidx.room.PrimaryKey;
import androidx.room.TypeConverters;

import yo.lib.model.location.LocationInfo;

/**
 * A row of the location table: the normalized location id and its LocationInfo as JSON.
 */
@Entity(tableName = "location", indices = {@Index(value = "locationId", unique = true)})
@TypeConverters(EntityTypeConverter.class)
public class LocationEntity {
	// Keys compare as stored text, so "2640729" and "gn:2640729" would be two rows; ids must be
	// normalized first.
	@PrimaryKey
	@NonNull
	public String locationId;

	// Stored as JSON text through EntityTypeConverter.
	@NonNull
	@ColumnInfo(name = "json")
	public LocationInfo locationInfo;

	/** Set when the info changed and the row must be written again; not a column. */
	@Ignore
	public boolean savePending;
}
