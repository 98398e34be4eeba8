/*
 * Reads and writes the showcase cache in two tables, landscape_showcase and landscape_group,
 * through Room. The constructor prepares the insert, update and delete statements once. Each
 * public write wraps its statement in a transaction, so a batch either commits fully or rolls
 * back. getShowcaseWithGroups reads one showcase row and registers an empty group list under its
 * id in a map. The private relationship fetcher then fills that list from landscape_group rows
 * whose showcase_id matches, all inside one transaction so both tables are read together.
 */
package yo.lib.model.landscape.cache;

import android.database.Cursor;

import androidx.collection.ArrayMap;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ShowcaseDao_Impl implements ShowcaseDao {
  private final RoomDatabase __db;

  // INSERT OR REPLACE on showcases keyed by id; a second insert with the same id overwrites the
  // row.
  private final EntityInsertionAdapter __insertionAdapterOfShowcaseEntity;

  private final EntityInsertionAdapter __insertionAdapterOfGroupEntity;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfShowcaseEntity;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfGroupEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public ShowcaseDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfShowcaseEntity = new EntityInsertionAdapter<ShowcaseEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `landscape_showcase`(`id`,`timestamp`,`group_count`,`is_first_load`,`version_check_timestamp`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ShowcaseEntity value) {
        // Binding order follows the column list in the SQL; versionTimestamp goes to the timestamp
        // column and may be NULL.
        stmt.bindLong(1, value.id);
        if (value.versionTimestamp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.versionTimestamp);
        }
        stmt.bindLong(3, value.groupCount);
        final int _tmp;
        _tmp = value.isFirstLoad ? 1 : 0;
        stmt.bindLong(4, _tmp);
        stmt.bindLong(5, value.versionCheckTimestamp);
      }
    };
    this.__insertionAdapterOfGroupEntity = new EntityInsertionAdapter<GroupEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) sends an id of 0 as NULL, so a group entity whose id was never set is not
        // written under key 0 and does not replace a row stored with that key.
        return "INSERT OR REPLACE INTO `landscape_group`(`id`,`group_id`,`showcase_id`,`server_json`,`local_json`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GroupEntity value) {
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.groupId);
        stmt.bindLong(3, value.showcaseId);
        // Server and local group info are stored as JSON text via GroupEntityTypeConverter; a null
        // result becomes SQL NULL.
        final String _tmp = GroupEntityTypeConverter.stringFromServerGroupInfo(value.serverInfo);
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
        final String _tmp_1 = GroupEntityTypeConverter.stringFromLocalGroupInfo(value.localInfo);
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_1);
        }
      }
    };
    this.__updateAdapterOfShowcaseEntity = new EntityDeletionOrUpdateAdapter<ShowcaseEntity>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation throw and undo this statement; an entity whose id
        // matches no row changes nothing and raises no error.
        return "UPDATE OR ABORT `landscape_showcase` SET `id` = ?,`timestamp` = ?,`group_count` = ?,`is_first_load` = ?,`version_check_timestamp` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ShowcaseEntity value) {
        stmt.bindLong(1, value.id);
        if (value.versionTimestamp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.versionTimestamp);
        }
        stmt.bindLong(3, value.groupCount);
        final int _tmp;
        _tmp = value.isFirstLoad ? 1 : 0;
        stmt.bindLong(4, _tmp);
        stmt.bindLong(5, value.versionCheckTimestamp);
        // The sixth placeholder feeds the WHERE clause, so the row to change is found by the
        // entity's current id.
        stmt.bindLong(6, value.id);
      }
    };
    this.__updateAdapterOfGroupEntity = new EntityDeletionOrUpdateAdapter<GroupEntity>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `landscape_group` SET `id` = ?,`group_id` = ?,`showcase_id` = ?,`server_json` = ?,`local_json` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GroupEntity value) {
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.groupId);
        stmt.bindLong(3, value.showcaseId);
        final String _tmp = GroupEntityTypeConverter.stringFromServerGroupInfo(value.serverInfo);
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
        final String _tmp_1 = GroupEntityTypeConverter.stringFromLocalGroupInfo(value.localInfo);
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_1);
        }
        stmt.bindLong(6, value.id);
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // This SQL clears only landscape_showcase; it names no other table.
        final String _query = "DELETE FROM landscape_showcase";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(ShowcaseEntity... entities) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfShowcaseEntity.insert(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(GroupEntity... entities) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfGroupEntity.insert(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(ShowcaseEntity showcaseEntity) {
    __db.beginTransaction();
    try {
      // handle binds the entity and runs the update; the surrounding transaction is what rolls it
      // back if it throws.
      __updateAdapterOfShowcaseEntity.handle(showcaseEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(GroupEntity groupEntity) {
    __db.beginTransaction();
    try {
      __updateAdapterOfGroupEntity.handle(groupEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // The shared statement is acquired before the transaction and released in finally, so the next
    // deleteAll can reuse the same prepared statement.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public ShowcaseWithGroups getShowcaseWithGroups() {
    // LIMIT 1 returns at most one showcase; with an empty table the result stays null.
    final String _sql = "SELECT * FROM landscape_showcase ORDER BY 'id' LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // One transaction covers both the showcase query and the group query, so a write between them
    // cannot make the groups disagree with the showcase that was read.
    __db.beginTransaction();
    try {
      final Cursor _cursor = __db.query(_statement);
      try {
        // Maps each showcase id to the list that will receive its groups; the relationship fetch
        // fills these lists in place.
        final ArrayMap<Long, ArrayList<GroupEntity>> _collectionLandscapeGroup = new ArrayMap<Long, ArrayList<GroupEntity>>();
        final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
        final int _cursorIndexOfVersionTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
        final int _cursorIndexOfGroupCount = _cursor.getColumnIndexOrThrow("group_count");
        final int _cursorIndexOfIsFirstLoad = _cursor.getColumnIndexOrThrow("is_first_load");
        final int _cursorIndexOfVersionCheckTimestamp = _cursor.getColumnIndexOrThrow("version_check_timestamp");
        ShowcaseWithGroups _result = null;
        if(_cursor.moveToFirst()) {
          final ShowcaseEntity _tmpShowcase;
          // The showcase entity is built only if at least one column is non-NULL; an all-NULL row
          // leaves showcase null while a result object is still returned.
          if (! (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfVersionTimestamp) && _cursor.isNull(_cursorIndexOfGroupCount) && _cursor.isNull(_cursorIndexOfIsFirstLoad) && _cursor.isNull(_cursorIndexOfVersionCheckTimestamp))) {
            _tmpShowcase = new ShowcaseEntity();
            _tmpShowcase.id = _cursor.getLong(_cursorIndexOfId);
            _tmpShowcase.versionTimestamp = _cursor.getString(_cursorIndexOfVersionTimestamp);
            _tmpShowcase.groupCount = _cursor.getInt(_cursorIndexOfGroupCount);
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsFirstLoad);
            _tmpShowcase.isFirstLoad = _tmp != 0;
            _tmpShowcase.versionCheckTimestamp = _cursor.getLong(_cursorIndexOfVersionCheckTimestamp);
          }  else  {
            _tmpShowcase = null;
          }
          _result = new ShowcaseWithGroups();
          // Groups are attached only for a non-NULL id. The list assigned here is still empty; the
          // fetch call below fills it because the map holds the same list object.
          if (!_cursor.isNull(_cursorIndexOfId)) {
            final Long _tmpKey = _cursor.getLong(_cursorIndexOfId);
            ArrayList<GroupEntity> _tmpGroupsInnerCollection = _collectionLandscapeGroup.get(_tmpKey);
            if(_tmpGroupsInnerCollection == null) {
              _tmpGroupsInnerCollection = new ArrayList<GroupEntity>();
              _collectionLandscapeGroup.put(_tmpKey, _tmpGroupsInnerCollection);
            }
            _result.groups = _tmpGroupsInnerCollection;
          }
          _result.showcase = _tmpShowcase;
        }
        // Runs even when no row was found; with an empty map it returns at once.
        __fetchRelationshiplandscapeGroupAsyoLibModelLandscapeCacheGroupEntity(_collectionLandscapeGroup);
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  // Loads landscape_group rows for every showcase id in the map and appends each to that id's
  // list, batching keys so one query never binds more than MAX_BIND_PARAMETER_CNT parameters.
  private void __fetchRelationshiplandscapeGroupAsyoLibModelLandscapeCacheGroupEntity(
      ArrayMap<Long, ArrayList<GroupEntity>> _map) {
    final Set<Long> __mapKeySet = _map.keySet();
    if (__mapKeySet.isEmpty()) {
      return;
    }
    // Splits large key sets into chunks of MAX_BIND_PARAMETER_CNT keys, each fetched by a
    // recursive call. For example, with 2 × MAX + 5 keys the loop makes two full-chunk calls and
    // the check after it makes one more call for the last 5.
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      // recursively fetch underlying map at key boundary.
      ArrayMap<Long, ArrayList<GroupEntity>> _tmpInnerMap = new ArrayMap<Long, ArrayList<GroupEntity>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _mapIndex = 0;
      int _tmpIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshiplandscapeGroupAsyoLibModelLandscapeCacheGroupEntity(_tmpInnerMap);
          _tmpInnerMap = new ArrayMap<Long, ArrayList<GroupEntity>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      // Fetches the final partial chunk; skipped when the key count is an exact multiple of the
      // limit.
      if (_tmpIndex > 0) {
        __fetchRelationshiplandscapeGroupAsyoLibModelLandscapeCacheGroupEntity(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `id`,`group_id`,`showcase_id`,`server_json`,`local_json` FROM `landscape_group` WHERE `showcase_id` IN (");
    final int _inputSize = __mapKeySet.size();
    // Adds one ? per key, e.g. three keys give IN (?,?,?).
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Keys are bound in key-set iteration order starting at index 1; a null key binds NULL, which
    // an IN test never matches.
    for (Long _item : __mapKeySet) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    final Cursor _cursor = __db.query(_stmt);
    try {
      final int _index0 = _cursor.getColumnIndex("showcase_id");
      // If the result lacks a showcase_id column, rows cannot be matched to a list, so nothing is
      // added.
      if (_index0 == -1) {
        return;
      }
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfGroupId = _cursor.getColumnIndexOrThrow("group_id");
      final int _cursorIndexOfShowcaseId = _cursor.getColumnIndexOrThrow("showcase_id");
      final int _cursorIndexOfServerInfo = _cursor.getColumnIndexOrThrow("server_json");
      final int _cursorIndexOfLocalInfo = _cursor.getColumnIndexOrThrow("local_json");
      while(_cursor.moveToNext()) {
        // Rows with a NULL showcase_id or an id absent from this map are skipped; each matching
        // row becomes a GroupEntity appended to its showcase's list.
        final Long _tmpKey = _cursor.isNull(_index0) ? null : _cursor.getLong(_index0);
        if (_tmpKey != null) {
          final ArrayList<GroupEntity> _tmpRelation = _map.get(_tmpKey);
          if (_tmpRelation != null) {
            final GroupEntity _item_1;
            _item_1 = new GroupEntity();
            _item_1.id = _cursor.getInt(_cursorIndexOfId);
            _item_1.groupId = _cursor.getLong(_cursorIndexOfGroupId);
            _item_1.showcaseId = _cursor.getLong(_cursorIndexOfShowcaseId);
            _item_1.serverInfo = GroupEntityTypeConverter.serverGroupInfoFromString(_cursor.getString(_cursorIndexOfServerInfo));
            _item_1.localInfo = GroupEntityTypeConverter.localGroupInfoFromString(_cursor.getString(_cursorIndexOfLocalInfo));
            _tmpRelation.add(_item_1);
          }
        }
      }
    } finally {
      // Runs on both the early return and normal completion, so the cursor is closed either way.
      _cursor.close();
    }
  }
}
