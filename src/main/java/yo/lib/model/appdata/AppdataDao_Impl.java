/*
 * Implements AppdataDao directly on Room's runtime. Two adapters, built once per instance, turn
 * entities into bound statements for the inserts and deletes. The two reads share query(), which
 * maps each cursor row to a new AppdataFileEntity. Each write is wrapped in begin,
 * setTransactionSuccessful and endTransaction, so a batch is committed or rolled back as a whole.
 */
package yo.lib.model.appdata;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Room data access for the `appdata_files` table, keyed by file_path; every write runs inside one
 * transaction.
 */
@SuppressWarnings("unchecked")
public final class AppdataDao_Impl implements AppdataDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfAppdataFileEntity;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfAppdataFileEntity;

  public AppdataDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAppdataFileEntity = new EntityInsertionAdapter<AppdataFileEntity>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means a row with the same file_path is replaced, so marking a file again only
        // moves its expiration time.
        return "INSERT OR REPLACE INTO `appdata_files`(`file_path`,`expiration_gmt`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppdataFileEntity value) {
        // Parameters are 1-based and follow the column order of the INSERT; a null field is bound
        // as SQL NULL instead of failing here.
        if (value.filePath == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.filePath);
        }
        if (value.expirationGmt == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.expirationGmt);
        }
      }
    };
    this.__deletionAdapterOfAppdataFileEntity = new EntityDeletionOrUpdateAdapter<AppdataFileEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `appdata_files` WHERE `file_path` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppdataFileEntity value) {
        // Deletion matches on the key alone, and the expiration time is not bound.
        if (value.filePath == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.filePath);
        }
      }
    };
  }

  @Override
  public void insertAll(AppdataFileEntity... entities) {
    // If the insert throws, setTransactionSuccessful is skipped and endTransaction in finally
    // rolls back every row of the batch.
    __db.beginTransaction();
    try {
      __insertionAdapterOfAppdataFileEntity.insert(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(AppdataFileEntity... entities) {
    __db.beginTransaction();
    try {
      // Runs the DELETE once per entity; an entity with no row deletes nothing, and an empty array
      // commits an empty transaction.
      __deletionAdapterOfAppdataFileEntity.handleMultiple(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<AppdataFileEntity> getAll() {
    final String _sql = "SELECT * FROM appdata_files";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return query(_statement);
  }

  @Override
  public List<AppdataFileEntity> findExpired(String gmt) {
    final String _sql = "SELECT * FROM appdata_files WHERE expiration_gmt < ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // A null gmt binds NULL, and a comparison with NULL is never true in SQL, so the result is
    // then empty.
    if (gmt == null) {
      _statement.bindNull(1);
    } else {
      // The comparison is on text; it matches time order only because both sides use the same
      // fixed-width format.
      _statement.bindString(1, gmt);
    }
    return query(_statement);
  }

  private List<AppdataFileEntity> query(RoomSQLiteQuery _statement) {
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column indexes are looked up once before the loop; getColumnIndexOrThrow throws if the
      // column is absent.
      final int _cursorIndexOfFilePath = _cursor.getColumnIndexOrThrow("file_path");
      final int _cursorIndexOfExpirationGmt = _cursor.getColumnIndexOrThrow("expiration_gmt");
      // Sized from the row count up front, so the list does not grow while rows are added.
      final List<AppdataFileEntity> _result = new ArrayList<AppdataFileEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final AppdataFileEntity _item;
        _item = new AppdataFileEntity();
        _item.filePath = _cursor.getString(_cursorIndexOfFilePath);
        _item.expirationGmt = _cursor.getString(_cursorIndexOfExpirationGmt);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The finally block runs even if mapping throws; it closes the cursor and gives the pooled
      // statement back to Room.
      _cursor.close();
      _statement.release();
    }
  }
}
