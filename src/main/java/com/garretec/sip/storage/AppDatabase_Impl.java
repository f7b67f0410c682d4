/*
 * Tells Room how to create, check and open the database, and hands out its DAO. createOpenDelegate
 * supplies the schema version, the table DDL, and a check that compares the table on disk with the
 * expected column set; a mismatch fails the open and reports both sides. createInvalidationTracker
 * registers call_history so observers of it hear of writes, and clearAllTables empties it.
 * callHistoryDao builds one CallHistoryDao_Impl per database instance and returns that same object
 * to every caller.
 */
package com.garretec.sip.storage;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;
import com.garretec.sip.history.CallHistoryDao;
import com.garretec.sip.history.CallHistoryDao_Impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The database Room.databaseBuilder finds for [AppDatabase]: one table, call_history, whose columns
 * are exactly those CallHistoryDao_Impl binds and reads.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Volatile, so a DAO published under the lock in callHistoryDao is seen fully built by threads
  // that take the lock-free fast path.
  private volatile CallHistoryDao _callHistoryDao;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    // The first argument is the schema version. The two strings are the identity hash and legacy
    // hash that Room stores in the file and compares on later opens to tell whether the file was
    // built from this schema.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(1, "c21dab6001ac78dd0f188fbb2004fa90", "c21dab6001ac78dd0f188fbb2004fa90") {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // id autoincrements, and startedAt, duration, createdAt and updatedAt are NOT NULL; every
        // other column is nullable. IF NOT EXISTS makes a repeat call harmless. This must match
        // onValidateSchema's column map exactly, or the first open fails validation.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `call_history` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `agentId` INTEGER, `sipUsername` TEXT, `customerNumber` TEXT, `callType` TEXT, `callStatus` TEXT, `startedAt` INTEGER NOT NULL, `answeredAt` INTEGER, `endedAt` INTEGER, `duration` INTEGER NOT NULL, `ratePerMinute` REAL, `costAmount` REAL, `networkType` TEXT, `deviceInfo` TEXT, `recordingFilePath` TEXT, `recordingMimeType` TEXT, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `sipCallId` TEXT)");
      }

      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        // Room calls this when it rebuilds the schema from scratch, so it must drop every table
        // that createAllTables makes, which here is only call_history.
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `call_history`");
      }

      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      // Without this the invalidation tracker never learns of writes, and flows never re-emit.
      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        // This is Room's standard pre-migration step for FTS sync triggers; this schema declares
        // no FTS table.
        DBUtil.dropFtsSyncTriggers(connection);
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          @NonNull final SQLiteConnection connection) {
        // The capacity 19 is the column count. Each Column gives name, type affinity, not-null
        // flag, primary-key position (1 for id, 0 elsewhere) and default value (none).
        final Map<String, TableInfo.Column> _columnsCallHistory = new HashMap<String, TableInfo.Column>(19);
        _columnsCallHistory.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallHistory.put("agentId", new TableInfo.Column("agentId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallHistory.put("sipUsername", new TableInfo.Column("sipUsername", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallHistory.put("customerNumber", new TableInfo.Column("customerNumber", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallHistory.put("callType", new TableInfo.Column("callType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallHistory.put("callStatus", new TableInfo.Column("callStatus", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallHistory.put("startedAt", new TableInfo.Column("startedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallHistory.put("answeredAt", new TableInfo.Column("answeredAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallHistory.put("endedAt", new TableInfo.Column("endedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallHistory.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallHistory.put("ratePerMinute", new TableInfo.Column("ratePerMinute", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallHistory.put("costAmount", new TableInfo.Column("costAmount", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallHistory.put("networkType", new TableInfo.Column("networkType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallHistory.put("deviceInfo", new TableInfo.Column("deviceInfo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallHistory.put("recordingFilePath", new TableInfo.Column("recordingFilePath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallHistory.put("recordingMimeType", new TableInfo.Column("recordingMimeType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallHistory.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallHistory.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallHistory.put("sipCallId", new TableInfo.Column("sipCallId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysCallHistory = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesCallHistory = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCallHistory = new TableInfo("call_history", _columnsCallHistory, _foreignKeysCallHistory, _indicesCallHistory);
        // TableInfo.read describes the table as SQLite reports it. The equals check covers
        // columns, foreign keys and indices, so a changed nullability or an extra index on disk
        // makes the check fail.
        final TableInfo _existingCallHistory = TableInfo.read(connection, "call_history");
        if (!_infoCallHistory.equals(_existingCallHistory)) {
          // Names the entity class and prints the expected and found descriptions, so the
          // differing column can be read straight off the failure.
          return new RoomOpenDelegate.ValidationResult(false, "call_history(com.garretec.sip.history.CallHistoryEntity).\n"
                  + " Expected:\n" + _infoCallHistory + "\n"
                  + " Found:\n" + _existingCallHistory);
        }
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables and no views, so both maps are empty and call_history is the
    // only table observed.
    final Map<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "call_history");
  }

  @Override
  public void clearAllTables() {
    // The false flag says no foreign keys need handling while clearing, which matches the empty
    // foreign-key set in the schema check.
    super.performClear(false, "call_history");
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // The DAO reports the type converters it needs, and Room checks that each one was supplied to
    // the builder.
    _typeConvertersMap.put(CallHistoryDao.class, CallHistoryDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs exist.
    return new HashSet<Class<? extends AutoMigrationSpec>>();
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No auto-migrations exist, so moving past version 1 needs migrations given to the builder.
    return new ArrayList<Migration>();
  }

  @Override
  public CallHistoryDao callHistoryDao() {
    // Once the DAO is built, callers return here without taking the lock.
    if (_callHistoryDao != null) {
      return _callHistoryDao;
    }
    synchronized (this) {
      // Rechecked under the lock, so two threads that both saw null still build only one DAO.
      if (_callHistoryDao == null) {
        _callHistoryDao = new CallHistoryDao_Impl(this);
      }
      return _callHistoryDao;
    }
  }
}
