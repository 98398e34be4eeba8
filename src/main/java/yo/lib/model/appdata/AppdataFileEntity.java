package yo.lib.model.appdata;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * A downloaded appdata file and the time after which it may be deleted. expirationGmt is a GMT
 * time in Time.formatTime() form ("yyyy-MM-ddTHH:mm:ss"), so text order is time order.
 */
@Entity(tableName = "appdata_files", indices = {@Index(value = "file_path", unique = true)})
public class AppdataFileEntity {
	// The path, relative to the appdata folder, is the key, so there is one row per file.
	@PrimaryKey
	@NonNull
	@ColumnInfo(name = "file_path")
	public String filePath;

	// findExpired compares this as text, so it must keep the fixed-width form.
	@NonNull
	@ColumnInfo(name = "expiration_gmt")
	public String expirationGmt;

	// Room uses this constructor to build rows read from the cursor.
	public AppdataFileEntity() {
	}

	public AppdataFileEntity(String filePath, String expirationGmt) {
		this.filePath = filePath;
		this.expirationGmt = expirationGmt;
	}
}
