/*
 * Implements LocationDao over Room for the location table, where each row pairs a locationId with
 * its LocationInfo stored as text in the json column through EntityTypeConverter. The constructor
 * builds the insert, delete and delete-all statements once, and they are reused on every call.
 * Each write method wraps its statement in a transaction that is committed only if no exception
 * escapes. Each read method turns cursor rows back into LocationEntity objects, then closes the
 * cursor and releases the query in finally.
 */
package yo.lib.model.location.database;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import yo.lib.model.location.LocationInfo;

public final class LocationDao_Impl implements LocationDao {
  /**
   * Database that supplies the transactions and runs every query; each adapter below is bound to
   * it.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfLocationEntity;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfLocationEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public LocationDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Placeholders are 1-based: placeholder 1 takes locationId and placeholder 2 takes the
    // serialized info, and a null from either side is bound as SQL NULL rather than passed to
    // bindString.
    this.__insertionAdapterOfLocationEntity = new EntityInsertionAdapter<LocationEntity>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means a row that collides on a unique or primary key replaces the old row
        // instead of failing the insert, so saving the same entity twice overwrites it.
        return "INSERT OR REPLACE INTO `location`(`locationId`,`json`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LocationEntity value) {
        if (value.locationId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.locationId);
        }
        final String _tmp;
        // The info is stored as converter text; getAll and getEntity parse it back with
        // locationInfoFromString.
        _tmp = EntityTypeConverter.stringFromLocationInfo(value.locationInfo);
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
      }
    };
    // Deletion matches on locationId alone; the info column is not bound.
    this.__deletionAdapterOfLocationEntity = new EntityDeletionOrUpdateAdapter<LocationEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `location` WHERE `locationId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LocationEntity value) {
        if (value.locationId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.locationId);
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM location";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(LocationEntity... params) {
    // The whole batch goes into one transaction, so if any insert throws, none of the batch is
    // committed; an empty array commits an empty transaction.
    __db.beginTransaction();
    try {
      __insertionAdapterOfLocationEntity.insert(params);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(LocationEntity... params) {
    __db.beginTransaction();
    try {
      // handleMultiple runs the delete once per entity, and an id with no row simply affects
      // nothing.
      __deletionAdapterOfLocationEntity.handleMultiple(params);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteAll() {
    // The shared statement is acquired before the transaction and released only after
    // endTransaction, so it stays held for the whole write.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Returns the number of rows removed, for example 3 when the table held three rows and 0
      // when it was empty.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public int getCount() {
    // COUNT over locationId skips rows whose id is NULL.
    final String _sql = "SELECT COUNT(locationId) FROM location";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      // The aggregate yields one row, but an empty cursor still falls back to 0.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<LocationEntity> getAll() {
    final String _sql = "SELECT * FROM location";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfLocationId = _cursor.getColumnIndexOrThrow("locationId");
      final int _cursorIndexOfLocationInfo = _cursor.getColumnIndexOrThrow("json");
      // Presized to the row count; an empty table gives an empty list, not null.
      final List<LocationEntity> _result = new ArrayList<LocationEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LocationEntity _item;
        _item = new LocationEntity();
        final String _tmpLocationId;
        _tmpLocationId = _cursor.getString(_cursorIndexOfLocationId);
        _item.locationId = _tmpLocationId;
        final LocationInfo _tmpLocationInfo;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfLocationInfo);
        _tmpLocationInfo = EntityTypeConverter.locationInfoFromString(_tmp);
        _item.locationInfo = _tmpLocationInfo;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LocationEntity getEntity(String locationId) {
    // The id is compared with LIKE, so SQLite's pattern rules apply to it; LIMIT 1 returns at most
    // one row, and no match yields null.
    final String _sql = "SELECT * FROM location WHERE locationId LIKE ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // A null id binds SQL NULL, which LIKE never matches, so the result is then null.
    if (locationId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, locationId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfLocationId = _cursor.getColumnIndexOrThrow("locationId");
      final int _cursorIndexOfLocationInfo = _cursor.getColumnIndexOrThrow("json");
      final LocationEntity _result;
      if(_cursor.moveToFirst()) {
        _result = new LocationEntity();
        final String _tmpLocationId;
        _tmpLocationId = _cursor.getString(_cursorIndexOfLocationId);
        _result.locationId = _tmpLocationId;
        final LocationInfo _tmpLocationInfo;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfLocationInfo);
        _tmpLocationInfo = EntityTypeConverter.locationInfoFromString(_tmp);
        _result.locationInfo = _tmpLocationInfo;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
