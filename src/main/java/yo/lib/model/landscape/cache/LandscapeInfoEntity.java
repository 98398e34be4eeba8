/*
 * Room entity for one row of the landscape table, keyed by a non-null landscape id and holding
 * three flags, a timestamp, a files-expiration time and two orientation transforms.
 */
package yo.lib.model.landscape.cache;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import yo.lib.yogl.stage.landscape.LandscapeViewInfo;

@Entity(tableName = "landscape")
public class LandscapeInfoEntity {
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "landscape_id")
    public String landscapeId;

    @ColumnInfo(name = "is_new")
    public boolean isNew;

    @ColumnInfo(name = "is_notified")
    public boolean isNotified = true;

    @ColumnInfo(name = "is_reload_pending")
    public boolean isReloadPending;

    public long timestamp;

    @ColumnInfo(name = "portrait_info")
    public LandscapeViewInfo.OrientationInfo portraitOrientationInfo = new LandscapeViewInfo.OrientationInfo();

    @ColumnInfo(name = "landscape_info")
    public LandscapeViewInfo.OrientationInfo landscapeOrientationInfo = new LandscapeViewInfo.OrientationInfo();

    @ColumnInfo(name = "files_expiration_gmt")
    public long filesExpirationGmt;

}
