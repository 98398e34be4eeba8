package yo.lib.model.landscape.cache;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;
import androidx.room.PrimaryKey;
import androidx.room.TypeConverters;

import yo.lib.model.landscape.LocalGroupInfo;
import yo.lib.model.landscape.api.model.ServerGroupInfo;

/**
 * A showcase group: the group as the server sent it (serverInfo) and the app's own flags for it
 * (localInfo), each stored as Gson JSON. id 0 lets the database choose the row id.
 */
@Entity(tableName = "landscape_group",
		foreignKeys = @ForeignKey(entity = ShowcaseEntity.class, parentColumns = "id", childColumns = "showcase_id", onDelete = ForeignKey.CASCADE),
		indices = {@Index(value = "showcase_id", name = "idx_showcase_id"), @Index(value = "group_id", name = "idx_group_id", unique = true)})
@TypeConverters(GroupEntityTypeConverter.class)
public class GroupEntity {
	// save() copies the generated id back after the insert; update(group) matches rows by it.
	@PrimaryKey(autoGenerate = true)
	public int id;

	// Unique index: a REPLACE insert of the same group id replaces the row instead of adding a
	// second one.
	@ColumnInfo(name = "group_id")
	public long groupId;

	// Must name an existing showcase row; deleting that row deletes this one (CASCADE).
	@ColumnInfo(name = "showcase_id")
	public long showcaseId;

	// Both JSON columns are NOT NULL, so a group needs serverInfo and localInfo before it is
	// inserted.
	@NonNull
	@ColumnInfo(name = "server_json")
	public ServerGroupInfo serverInfo;

	@NonNull
	@ColumnInfo(name = "local_json")
	public LocalGroupInfo localInfo;
}
