/*
 * Builds the Room-backed SQLite database at schema version 4 with five tables: locations,
 * landscape showcases, their landscape groups, landscape records and app data files.
 * createOpenHelper wires a RoomOpenHelper delegate whose callbacks create the schema, check it
 * after migrations and turn on foreign keys each time a connection opens. The invalidation tracker
 * and clearAllTables both work over the same five table names, so adding a table means updating
 * the DDL, the validation, the tracker list and the delete list together. Each DAO is created
 * lazily, once per database instance, and receives this object for running its queries.
 */
package yo.lib.model.database;

import android.os.Build;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import yo.lib.model.appdata.AppdataDao;
import yo.lib.model.appdata.AppdataDao_Impl;
import yo.lib.model.landscape.cache.LandscapeDao;
import yo.lib.model.landscape.cache.LandscapeDao_Impl;
import yo.lib.model.landscape.cache.ShowcaseDao;
import yo.lib.model.landscape.cache.ShowcaseDao_Impl;
import yo.lib.model.location.database.LocationDao;
import yo.lib.model.location.database.LocationDao_Impl;

/**
 * Supplies the open helper, invalidation tracker and DAO instances that the abstract
 * OptionsDatabase declares.
 */
public final class OptionsDatabase_Impl extends OptionsDatabase {
  /**
   * Volatile so that a DAO set inside the synchronized block is seen fully built by threads that
   * read it without the lock; the three fields below follow the same rule.
   */
  private volatile LocationDao _locationDao;

  private volatile ShowcaseDao _showcaseDao;

  private volatile LandscapeDao _landscapeDao;

  private volatile AppdataDao _appdataDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The number passed to Delegate is the schema version, and the two hash strings after the
    // delegate are what RoomOpenHelper checks against the hash stored in room_master_table. A
    // change to any table below must move all of these in step.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Each statement here must match the TableInfo built in validateMigration exactly,
        // including the declared type, NOT NULL and primary key, or opening an upgraded database
        // will throw.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `location` (`locationId` TEXT NOT NULL, `json` TEXT NOT NULL, PRIMARY KEY(`locationId`))");
        _db.execSQL("CREATE UNIQUE INDEX `index_location_locationId` ON `location` (`locationId`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `landscape_showcase` (`id` INTEGER NOT NULL, `timestamp` TEXT NOT NULL, `group_count` INTEGER NOT NULL, `is_first_load` INTEGER NOT NULL, `version_check_timestamp` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // The cascade means deleting a landscape_showcase row also removes every landscape_group
        // row whose showcase_id points at it, but only while foreign keys are on, which onOpen
        // ensures.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `landscape_group` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `group_id` INTEGER NOT NULL, `showcase_id` INTEGER NOT NULL, `server_json` TEXT NOT NULL, `local_json` TEXT NOT NULL, FOREIGN KEY(`showcase_id`) REFERENCES `landscape_showcase`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE  INDEX `idx_showcase_id` ON `landscape_group` (`showcase_id`)");
        // The unique index lets no two groups share a group_id, even across different showcases.
        _db.execSQL("CREATE UNIQUE INDEX `idx_group_id` ON `landscape_group` (`group_id`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `landscape` (`landscape_id` TEXT NOT NULL, `is_new` INTEGER NOT NULL, `is_notified` INTEGER NOT NULL, `is_reload_pending` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `portrait_info` TEXT, `landscape_info` TEXT, `files_expiration_gmt` INTEGER NOT NULL, PRIMARY KEY(`landscape_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `appdata_files` (`file_path` TEXT NOT NULL, `expiration_gmt` TEXT NOT NULL, PRIMARY KEY(`file_path`))");
        _db.execSQL("CREATE UNIQUE INDEX `index_appdata_files_file_path` ON `appdata_files` (`file_path`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Id 42 is the single row that holds the schema hash, so INSERT OR REPLACE overwrites it
        // rather than adding a second one.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"b9ad7cc81b5fea15dc53a6e0b9832630\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // The drop list names the same five tables as createAllTables; a table missing here would
        // survive a destructive recreate.
        _db.execSQL("DROP TABLE IF EXISTS `location`");
        _db.execSQL("DROP TABLE IF EXISTS `landscape_showcase`");
        _db.execSQL("DROP TABLE IF EXISTS `landscape_group`");
        _db.execSQL("DROP TABLE IF EXISTS `landscape`");
        _db.execSQL("DROP TABLE IF EXISTS `appdata_files`");
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks can be null when no callbacks were added, so it is checked before the loop.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase has to be set before the tracker is initialised and before the callbacks run,
        // since both may work through the database object.
        mDatabase = _db;
        // SQLite leaves foreign key enforcement off on each new connection, so without this the
        // landscape_group cascade and reference check would be ignored.
        _db.execSQL("PRAGMA foreign_keys = ON");
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // For each table an expected TableInfo is built, the real one is read with TableInfo.read,
        // and any difference throws IllegalStateException showing both versions. In each Column
        // the last argument is the primary key position, with 1 for the key column and 0 for the
        // others.
        final HashMap<String, TableInfo.Column> _columnsLocation = new HashMap<String, TableInfo.Column>(2);
        _columnsLocation.put("locationId", new TableInfo.Column("locationId", "TEXT", true, 1));
        _columnsLocation.put("json", new TableInfo.Column("json", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLocation = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLocation = new HashSet<TableInfo.Index>(1);
        _indicesLocation.add(new TableInfo.Index("index_location_locationId", true, Arrays.asList("locationId")));
        final TableInfo _infoLocation = new TableInfo("location", _columnsLocation, _foreignKeysLocation, _indicesLocation);
        final TableInfo _existingLocation = TableInfo.read(_db, "location");
        if (!_infoLocation.equals(_existingLocation)) {
          throw new IllegalStateException("Migration didn't properly handle location(yo.lib.model.location.database.LocationEntity).\n"
                  + " Expected:\n" + _infoLocation + "\n"
                  + " Found:\n" + _existingLocation);
        }
        // The timestamp here is declared TEXT while the landscape table's timestamp is INTEGER, so
        // the two must not be copied between checks.
        final HashMap<String, TableInfo.Column> _columnsLandscapeShowcase = new HashMap<String, TableInfo.Column>(5);
        _columnsLandscapeShowcase.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsLandscapeShowcase.put("timestamp", new TableInfo.Column("timestamp", "TEXT", true, 0));
        _columnsLandscapeShowcase.put("group_count", new TableInfo.Column("group_count", "INTEGER", true, 0));
        _columnsLandscapeShowcase.put("is_first_load", new TableInfo.Column("is_first_load", "INTEGER", true, 0));
        _columnsLandscapeShowcase.put("version_check_timestamp", new TableInfo.Column("version_check_timestamp", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLandscapeShowcase = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLandscapeShowcase = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLandscapeShowcase = new TableInfo("landscape_showcase", _columnsLandscapeShowcase, _foreignKeysLandscapeShowcase, _indicesLandscapeShowcase);
        final TableInfo _existingLandscapeShowcase = TableInfo.read(_db, "landscape_showcase");
        if (!_infoLandscapeShowcase.equals(_existingLandscapeShowcase)) {
          throw new IllegalStateException("Migration didn't properly handle landscape_showcase(yo.lib.model.landscape.cache.ShowcaseEntity).\n"
                  + " Expected:\n" + _infoLandscapeShowcase + "\n"
                  + " Found:\n" + _existingLandscapeShowcase);
        }
        final HashMap<String, TableInfo.Column> _columnsLandscapeGroup = new HashMap<String, TableInfo.Column>(5);
        _columnsLandscapeGroup.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsLandscapeGroup.put("group_id", new TableInfo.Column("group_id", "INTEGER", true, 0));
        _columnsLandscapeGroup.put("showcase_id", new TableInfo.Column("showcase_id", "INTEGER", true, 0));
        _columnsLandscapeGroup.put("server_json", new TableInfo.Column("server_json", "TEXT", true, 0));
        _columnsLandscapeGroup.put("local_json", new TableInfo.Column("local_json", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLandscapeGroup = new HashSet<TableInfo.ForeignKey>(1);
        // The arguments are the parent table, the ON DELETE action, the ON UPDATE action, the
        // child columns and the parent columns, matching the REFERENCES clause in createAllTables.
        _foreignKeysLandscapeGroup.add(new TableInfo.ForeignKey("landscape_showcase", "CASCADE", "NO ACTION",Arrays.asList("showcase_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesLandscapeGroup = new HashSet<TableInfo.Index>(2);
        _indicesLandscapeGroup.add(new TableInfo.Index("idx_showcase_id", false, Arrays.asList("showcase_id")));
        _indicesLandscapeGroup.add(new TableInfo.Index("idx_group_id", true, Arrays.asList("group_id")));
        final TableInfo _infoLandscapeGroup = new TableInfo("landscape_group", _columnsLandscapeGroup, _foreignKeysLandscapeGroup, _indicesLandscapeGroup);
        final TableInfo _existingLandscapeGroup = TableInfo.read(_db, "landscape_group");
        if (!_infoLandscapeGroup.equals(_existingLandscapeGroup)) {
          throw new IllegalStateException("Migration didn't properly handle landscape_group(yo.lib.model.landscape.cache.GroupEntity).\n"
                  + " Expected:\n" + _infoLandscapeGroup + "\n"
                  + " Found:\n" + _existingLandscapeGroup);
        }
        final HashMap<String, TableInfo.Column> _columnsLandscape = new HashMap<String, TableInfo.Column>(8);
        _columnsLandscape.put("landscape_id", new TableInfo.Column("landscape_id", "TEXT", true, 1));
        _columnsLandscape.put("is_new", new TableInfo.Column("is_new", "INTEGER", true, 0));
        _columnsLandscape.put("is_notified", new TableInfo.Column("is_notified", "INTEGER", true, 0));
        _columnsLandscape.put("is_reload_pending", new TableInfo.Column("is_reload_pending", "INTEGER", true, 0));
        _columnsLandscape.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0));
        // portrait_info and landscape_info are the only nullable columns in the whole schema, so
        // they are the only ones passed false for notNull.
        _columnsLandscape.put("portrait_info", new TableInfo.Column("portrait_info", "TEXT", false, 0));
        _columnsLandscape.put("landscape_info", new TableInfo.Column("landscape_info", "TEXT", false, 0));
        _columnsLandscape.put("files_expiration_gmt", new TableInfo.Column("files_expiration_gmt", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLandscape = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLandscape = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLandscape = new TableInfo("landscape", _columnsLandscape, _foreignKeysLandscape, _indicesLandscape);
        final TableInfo _existingLandscape = TableInfo.read(_db, "landscape");
        if (!_infoLandscape.equals(_existingLandscape)) {
          throw new IllegalStateException("Migration didn't properly handle landscape(yo.lib.model.landscape.cache.LandscapeInfoEntity).\n"
                  + " Expected:\n" + _infoLandscape + "\n"
                  + " Found:\n" + _existingLandscape);
        }
        final HashMap<String, TableInfo.Column> _columnsAppdataFiles = new HashMap<String, TableInfo.Column>(2);
        _columnsAppdataFiles.put("file_path", new TableInfo.Column("file_path", "TEXT", true, 1));
        _columnsAppdataFiles.put("expiration_gmt", new TableInfo.Column("expiration_gmt", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAppdataFiles = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAppdataFiles = new HashSet<TableInfo.Index>(1);
        _indicesAppdataFiles.add(new TableInfo.Index("index_appdata_files_file_path", true, Arrays.asList("file_path")));
        final TableInfo _infoAppdataFiles = new TableInfo("appdata_files", _columnsAppdataFiles, _foreignKeysAppdataFiles, _indicesAppdataFiles);
        final TableInfo _existingAppdataFiles = TableInfo.read(_db, "appdata_files");
        if (!_infoAppdataFiles.equals(_existingAppdataFiles)) {
          throw new IllegalStateException("Migration didn't properly handle appdata_files(yo.lib.model.appdata.AppdataFileEntity).\n"
                  + " Expected:\n" + _infoAppdataFiles + "\n"
                  + " Found:\n" + _existingAppdataFiles);
        }
      }
    }, "b9ad7cc81b5fea15dc53a6e0b9832630", "1d32ba1b7e754a0dbdbbd8c3dab96d54");
    // The file name comes from the configuration; the factory in the configuration decides which
    // SQLite helper backs the callback.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Observers can only subscribe to the table names listed here, and each write through a DAO to
    // one of them marks it as changed.
    return new InvalidationTracker(this, "location","landscape_showcase","landscape_group","landscape","appdata_files");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, because deleting every row, checkpointing and VACUUM
    // block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    final boolean _supportsDeferForeignKeys = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        // Deferring the checks until commit lets the deletes run in any order, since by then every
        // table is empty and no reference can fail.
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      _db.execSQL("DELETE FROM `location`");
      _db.execSQL("DELETE FROM `landscape_showcase`");
      _db.execSQL("DELETE FROM `landscape_group`");
      _db.execSQL("DELETE FROM `landscape`");
      _db.execSQL("DELETE FROM `appdata_files`");
      // If any DELETE throws, this is skipped and endTransaction rolls back, leaving all five
      // tables as they were.
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        // Turns enforcement back on for the older-platform path even after a failure, so later
        // writes on this connection keep the cascade.
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // The cursor is closed at once because only the side effect of the checkpoint is wanted,
      // which is to copy WAL pages back into the main file.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM fails inside an open transaction, so it only runs when none is active, for example
      // when an outer transaction was still open on this connection.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public LocationDao locationDao() {
    if (_locationDao != null) {
      return _locationDao;
    } else {
      synchronized(this) {
        if(_locationDao == null) {
          _locationDao = new LocationDao_Impl(this);
        }
        return _locationDao;
      }
    }
  }

  @Override
  public ShowcaseDao showcaseDao() {
    if (_showcaseDao != null) {
      return _showcaseDao;
    } else {
      synchronized(this) {
        if(_showcaseDao == null) {
          _showcaseDao = new ShowcaseDao_Impl(this);
        }
        return _showcaseDao;
      }
    }
  }

  @Override
  public LandscapeDao landscapeDao() {
    if (_landscapeDao != null) {
      return _landscapeDao;
    } else {
      synchronized(this) {
        if(_landscapeDao == null) {
          _landscapeDao = new LandscapeDao_Impl(this);
        }
        return _landscapeDao;
      }
    }
  }

  @Override
  public AppdataDao appdataDao() {
    if (_appdataDao != null) {
      return _appdataDao;
    } else {
      synchronized(this) {
        if(_appdataDao == null) {
          _appdataDao = new AppdataDao_Impl(this);
        }
        return _appdataDao;
      }
    }
  }
}
