/*
 * Stores and loads LandscapeInfoEntity rows in the landscape table through Room. The constructor
 * prepares one insertion adapter that binds an entity's fields to an INSERT OR REPLACE statement.
 * insertAll runs it inside a transaction, and getAll maps every row back to a fresh entity.
 * Orientation fields pass through LandscapeInfoEntityConverter as JSON text in both directions.
 */
package yo.lib.model.landscape.cache;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class LandscapeDao_Impl implements LandscapeDao {
  private final RoomDatabase __db;

  /**
   * Holds the prepared insert statement, reused by every insertAll call.
   */
  private final EntityInsertionAdapter __insertionAdapterOfLandscapeInfoEntity;

  public LandscapeDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLandscapeInfoEntity = new EntityInsertionAdapter<LandscapeInfoEntity>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means an entity whose landscape_id already exists overwrites that row instead
        // of failing.
        return "INSERT OR REPLACE INTO `landscape`(`landscape_id`,`is_new`,`is_notified`,`is_reload_pending`,`timestamp`,`portrait_info`,`landscape_info`,`files_expiration_gmt`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LandscapeInfoEntity value) {
        // Placeholders are 1-based and follow the column order in createQuery, so adding a column
        // means changing both the SQL and every index here.
        if (value.landscapeId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.landscapeId);
        }
        final int _tmp;
        // SQLite has no boolean type, so flags are stored as 1 or 0; getAll turns any non-zero
        // value back into true.
        _tmp = value.isNew ? 1 : 0;
        stmt.bindLong(2, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isNotified ? 1 : 0;
        stmt.bindLong(3, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.isReloadPending ? 1 : 0;
        stmt.bindLong(4, _tmp_2);
        stmt.bindLong(5, value.timestamp);
        // A null string from the converter, which happens when the OrientationInfo has no
        // transform, is stored as SQL NULL. getAll reads that back as a default OrientationInfo.
        final String _tmp_3 = LandscapeInfoEntityConverter.stringFromOrientationInfo(value.portraitOrientationInfo);
        if (_tmp_3 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_3);
        }
        final String _tmp_4 = LandscapeInfoEntityConverter.stringFromOrientationInfo(value.landscapeOrientationInfo);
        if (_tmp_4 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_4);
        }
        stmt.bindLong(8, value.filesExpirationGmt);
      }
    };
  }

  @Override
  public void insertAll(LandscapeInfoEntity... infos) {
    // The transaction makes a multi-entity insert all-or-nothing: if one bind or insert throws,
    // endTransaction runs without setTransactionSuccessful and the earlier rows are rolled back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfLandscapeInfoEntity.insert(infos);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<LandscapeInfoEntity> getAll() {
    final String _sql = "SELECT * FROM landscape";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // getColumnIndexOrThrow throws IllegalArgumentException if the table lacks a column, so a
      // renamed column fails here rather than reading wrong data.
      final int _cursorIndexOfLandscapeId = _cursor.getColumnIndexOrThrow("landscape_id");
      final int _cursorIndexOfIsNew = _cursor.getColumnIndexOrThrow("is_new");
      final int _cursorIndexOfIsNotified = _cursor.getColumnIndexOrThrow("is_notified");
      final int _cursorIndexOfIsReloadPending = _cursor.getColumnIndexOrThrow("is_reload_pending");
      final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
      final int _cursorIndexOfPortraitOrientationInfo = _cursor.getColumnIndexOrThrow("portrait_info");
      final int _cursorIndexOfLandscapeOrientationInfo = _cursor.getColumnIndexOrThrow("landscape_info");
      final int _cursorIndexOfFilesExpirationGmt = _cursor.getColumnIndexOrThrow("files_expiration_gmt");
      // getCount sizes the list up front; an empty table returns an empty list, not null.
      final List<LandscapeInfoEntity> _result = new ArrayList<LandscapeInfoEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LandscapeInfoEntity _item;
        _item = new LandscapeInfoEntity();
        _item.landscapeId = _cursor.getString(_cursorIndexOfLandscapeId);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsNew);
        _item.isNew = _tmp != 0;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsNotified);
        _item.isNotified = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsReloadPending);
        _item.isReloadPending = _tmp_2 != 0;
        _item.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _item.portraitOrientationInfo = LandscapeInfoEntityConverter.orientationInfoFromString(_cursor.getString(_cursorIndexOfPortraitOrientationInfo));
        _item.landscapeOrientationInfo = LandscapeInfoEntityConverter.orientationInfoFromString(_cursor.getString(_cursorIndexOfLandscapeOrientationInfo));
        _item.filesExpirationGmt = _cursor.getLong(_cursorIndexOfFilesExpirationGmt);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the pooled query in finally keeps them from leaking when
      // a row conversion throws.
      _cursor.close();
      _statement.release();
    }
  }
}
