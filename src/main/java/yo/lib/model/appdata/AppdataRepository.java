package yo.lib.model.appdata;

import rs.lib.time.Time;

import yo.lib.model.database.OptionsDatabase;

/**
 * Keeps, per downloaded appdata file, the time after which it may be deleted
 * (see PurgeAppdataFilesTask). Its calls block, so they run off the main thread.
 */
public class AppdataRepository {
	/** How long a texture file is kept after its last use. */
	public static final long TEXTURE_EXPIRATION_AGE_MS = 30 * Time.DAY;

	private final OptionsDatabase myDatabase;

	public AppdataRepository(OptionsDatabase database) {
		myDatabase = database;
	}

	/**
	 * The file at path (relative to the appdata folder) is in use: it expires expirationAge ms
	 * from now.
	 */
	public void markFileUsage(String path, long expirationAge) {
		// For a texture, this is now plus 30 days.
		String expirationGmt = Time.formatTime(Time.getCurrentGmt() + expirationAge);
		// Replaces the row of a path that is already stored, so each use pushes the file's
		// expiration further out.
		myDatabase.appdataDao().insertAll(new AppdataFileEntity(path, expirationGmt));
	}
}
