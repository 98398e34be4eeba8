/*
 * Turns the two JSON columns of landscape_group into objects and back with one shared Gson
 * instance; Room picks the matching pair by type when it reads or writes a GroupEntity. A null
 * value gives a null column, and a null column gives null.
 */
package yo.lib.model.landscape.cache;

import androidx.room.TypeConverter;

import com.google.gson.Gson;

import yo.lib.model.landscape.LocalGroupInfo;
import yo.lib.model.landscape.api.model.ServerGroupInfo;

/**
 * The group columns as Gson JSON of ServerGroupInfo and LocalGroupInfo.
 */
public class GroupEntityTypeConverter {
	private static final Gson gson = new Gson();

	@TypeConverter
	public static String stringFromServerGroupInfo(ServerGroupInfo info) {
		return info == null ? null : gson.toJson(info);
	}

	@TypeConverter
	public static ServerGroupInfo serverGroupInfoFromString(String string) {
		// Fields absent from the stored JSON keep their Java defaults.
		return string == null ? null : gson.fromJson(string, ServerGroupInfo.class);
	}

	@TypeConverter
	public static String stringFromLocalGroupInfo(LocalGroupInfo info) {
		return info == null ? null : gson.toJson(info);
	}

	@TypeConverter
	public static LocalGroupInfo localGroupInfoFromString(String string) {
		return string == null ? null : gson.fromJson(string, LocalGroupInfo.class);
	}
}
