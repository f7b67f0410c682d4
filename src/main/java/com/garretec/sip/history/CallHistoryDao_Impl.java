/*
 * Stores and reads call-history rows in the SQLite table call_history through Room's connection
 * API, with one row per call. Each one-shot method runs its statement through
 * DBUtil.performSuspending and resumes the caller through the passed Continuation. Lookups use a
 * read-only connection, while insert, update and clear run in a write transaction. observeAll
 * instead returns a Flow that re-runs its query whenever Room reports call_history as changed.
 * updateLifecycle finds its row only by sipCallId, so that value must be stored first, either by
 * insert or by updateSipCallId.
 */
package com.garretec.sip.history;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Maps CallHistoryEntity to and from a fixed list of 19 columns. The insert column list, the bind
 * positions, the column-index lookups and the CallHistoryEntity constructor arguments all follow
 * that same order, so adding or moving a field means changing every one of them together.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CallHistoryDao_Impl implements CallHistoryDao {
  // Handle through which every statement here gets its connection, and the source of the
  // table-change notifications that drive observeAll.
  private final RoomDatabase __db;

  // Built once in the constructor and reused for every insert, so the INSERT text and the binding
  // logic exist in one place.
  private final EntityInsertAdapter<CallHistoryEntity> __insertAdapter;

  public CallHistoryDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapter = new EntityInsertAdapter<CallHistoryEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, which lets SQLite pick the key; any other id is
        // stored as given. Example: an entity with id 0 gets a fresh key, while one with id 7 is
        // written as 7. OR REPLACE means a new row that conflicts with an existing one on a key or
        // unique column deletes that row before inserting, so the insert overwrites rather than
        // failing.
        return "INSERT OR REPLACE INTO `call_history` (`id`,`agentId`,`sipUsername`,`customerNumber`,`callType`,`callStatus`,`startedAt`,`answeredAt`,`endedAt`,`duration`,`ratePerMinute`,`costAmount`,`networkType`,`deviceInfo`,`recordingFilePath`,`recordingMimeType`,`createdAt`,`updatedAt`,`sipCallId`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final CallHistoryEntity entity) {
        // Positions 1 to 19 match the column list in the query above. id is a primitive and always
        // bound; the 0 case is handled by nullif in SQL.
        statement.bindLong(1, entity.getId());
        // Each nullable field is checked first, so a Java null is stored as SQL NULL instead of
        // throwing on unboxing.
        if (entity.getAgentId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, entity.getAgentId());
        }
        if (entity.getSipUsername() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getSipUsername());
        }
        if (entity.getCustomerNumber() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getCustomerNumber());
        }
        if (entity.getCallType() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getCallType());
        }
        if (entity.getCallStatus() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getCallStatus());
        }
        // startedAt, duration, createdAt and updatedAt are primitives, so they are bound directly
        // with no null branch.
        statement.bindLong(7, entity.getStartedAt());
        if (entity.getAnsweredAt() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.getAnsweredAt());
        }
        if (entity.getEndedAt() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getEndedAt());
        }
        statement.bindLong(10, entity.getDuration());
        if (entity.getRatePerMinute() == null) {
          statement.bindNull(11);
        } else {
          // Rate and cost are bound as doubles (REAL). Rounding of money amounts is whatever Java
          // double arithmetic produced before the call.
          statement.bindDouble(11, entity.getRatePerMinute());
        }
        if (entity.getCostAmount() == null) {
          statement.bindNull(12);
        } else {
          statement.bindDouble(12, entity.getCostAmount());
        }
        if (entity.getNetworkType() == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, entity.getNetworkType());
        }
        if (entity.getDeviceInfo() == null) {
          statement.bindNull(14);
        } else {
          statement.bindText(14, entity.getDeviceInfo());
        }
        if (entity.getRecordingFilePath() == null) {
          statement.bindNull(15);
        } else {
          statement.bindText(15, entity.getRecordingFilePath());
        }
        if (entity.getRecordingMimeType() == null) {
          statement.bindNull(16);
        } else {
          statement.bindText(16, entity.getRecordingMimeType());
        }
        statement.bindLong(17, entity.getCreatedAt());
        statement.bindLong(18, entity.getUpdatedAt());
        // sipCallId is bound last, at position 19. This is the value updateLifecycle later matches
        // on.
        if (entity.getSipCallId() == null) {
          statement.bindNull(19);
        } else {
          statement.bindText(19, entity.getSipCallId());
        }
      }
    };
  }

  @Override
  @Nullable
  public Object insert(@NonNull final CallHistoryEntity entity,
      @NonNull final Continuation<? super Long> $completion) {
    // The arguments false, true ask for a writable connection inside a transaction.
    // insertAndReturnId yields the rowid SQLite used, so for an entity with id 0 the caller gets
    // the newly assigned key back rather than 0.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      return __insertAdapter.insertAndReturnId(_connection, entity);
    }, $completion);
  }

  @Override
  @NonNull
  public Flow<List<CallHistoryEntity>> observeAll() {
    // Newest call first by startedAt. Rows with equal startedAt come back in no guaranteed order.
    final String _sql = "SELECT * FROM call_history ORDER BY startedAt DESC";
    // The Flow watches only call_history. Every committed change to that table re-runs this lambda
    // and emits a whole new list. The false argument means the read is not wrapped in a
    // transaction.
    return FlowUtil.createFlow(__db, false, new String[] {"call_history"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Column positions are resolved by name once per query, not per row. getColumnIndexOrThrow
        // fails immediately if a column is missing from the result, so a renamed column breaks
        // here rather than producing wrong fields.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfAgentId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "agentId");
        final int _columnIndexOfSipUsername = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sipUsername");
        final int _columnIndexOfCustomerNumber = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "customerNumber");
        final int _columnIndexOfCallType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "callType");
        final int _columnIndexOfCallStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "callStatus");
        final int _columnIndexOfStartedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "startedAt");
        final int _columnIndexOfAnsweredAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "answeredAt");
        final int _columnIndexOfEndedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "endedAt");
        final int _columnIndexOfDuration = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "duration");
        final int _columnIndexOfRatePerMinute = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ratePerMinute");
        final int _columnIndexOfCostAmount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "costAmount");
        final int _columnIndexOfNetworkType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "networkType");
        final int _columnIndexOfDeviceInfo = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceInfo");
        final int _columnIndexOfRecordingFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recordingFilePath");
        final int _columnIndexOfRecordingMimeType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recordingMimeType");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt");
        final int _columnIndexOfSipCallId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sipCallId");
        // An empty table produces an empty list, never null.
        final List<CallHistoryEntity> _result = new ArrayList<CallHistoryEntity>();
        // step() moves to the next row and returns false after the last one, which ends the loop.
        while (_stmt.step()) {
          final CallHistoryEntity _item;
          final long _tmpId;
          _tmpId = _stmt.getLong(_columnIndexOfId);
          final Long _tmpAgentId;
          // NULL is tested before reading, because reading a NULL integer column with getLong
          // gives 0, which would turn an unset agentId into agent 0.
          if (_stmt.isNull(_columnIndexOfAgentId)) {
            _tmpAgentId = null;
          } else {
            _tmpAgentId = _stmt.getLong(_columnIndexOfAgentId);
          }
          final String _tmpSipUsername;
          if (_stmt.isNull(_columnIndexOfSipUsername)) {
            _tmpSipUsername = null;
          } else {
            _tmpSipUsername = _stmt.getText(_columnIndexOfSipUsername);
          }
          final String _tmpCustomerNumber;
          if (_stmt.isNull(_columnIndexOfCustomerNumber)) {
            _tmpCustomerNumber = null;
          } else {
            _tmpCustomerNumber = _stmt.getText(_columnIndexOfCustomerNumber);
          }
          final String _tmpCallType;
          if (_stmt.isNull(_columnIndexOfCallType)) {
            _tmpCallType = null;
          } else {
            _tmpCallType = _stmt.getText(_columnIndexOfCallType);
          }
          final String _tmpCallStatus;
          if (_stmt.isNull(_columnIndexOfCallStatus)) {
            _tmpCallStatus = null;
          } else {
            _tmpCallStatus = _stmt.getText(_columnIndexOfCallStatus);
          }
          final long _tmpStartedAt;
          // startedAt is read without a null check to fill the primitive field; a NULL stored
          // there would arrive as 0.
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt);
          final Long _tmpAnsweredAt;
          if (_stmt.isNull(_columnIndexOfAnsweredAt)) {
            _tmpAnsweredAt = null;
          } else {
            _tmpAnsweredAt = _stmt.getLong(_columnIndexOfAnsweredAt);
          }
          final Long _tmpEndedAt;
          if (_stmt.isNull(_columnIndexOfEndedAt)) {
            _tmpEndedAt = null;
          } else {
            _tmpEndedAt = _stmt.getLong(_columnIndexOfEndedAt);
          }
          final long _tmpDuration;
          _tmpDuration = _stmt.getLong(_columnIndexOfDuration);
          // Nullable REAL columns are mapped back to a boxed Double, so a missing rate stays null
          // rather than becoming 0.0.
          final Double _tmpRatePerMinute;
          if (_stmt.isNull(_columnIndexOfRatePerMinute)) {
            _tmpRatePerMinute = null;
          } else {
            _tmpRatePerMinute = _stmt.getDouble(_columnIndexOfRatePerMinute);
          }
          final Double _tmpCostAmount;
          if (_stmt.isNull(_columnIndexOfCostAmount)) {
            _tmpCostAmount = null;
          } else {
            _tmpCostAmount = _stmt.getDouble(_columnIndexOfCostAmount);
          }
          final String _tmpNetworkType;
          if (_stmt.isNull(_columnIndexOfNetworkType)) {
            _tmpNetworkType = null;
          } else {
            _tmpNetworkType = _stmt.getText(_columnIndexOfNetworkType);
          }
          final String _tmpDeviceInfo;
          if (_stmt.isNull(_columnIndexOfDeviceInfo)) {
            _tmpDeviceInfo = null;
          } else {
            _tmpDeviceInfo = _stmt.getText(_columnIndexOfDeviceInfo);
          }
          final String _tmpRecordingFilePath;
          if (_stmt.isNull(_columnIndexOfRecordingFilePath)) {
            _tmpRecordingFilePath = null;
          } else {
            _tmpRecordingFilePath = _stmt.getText(_columnIndexOfRecordingFilePath);
          }
          final String _tmpRecordingMimeType;
          if (_stmt.isNull(_columnIndexOfRecordingMimeType)) {
            _tmpRecordingMimeType = null;
          } else {
            _tmpRecordingMimeType = _stmt.getText(_columnIndexOfRecordingMimeType);
          }
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final long _tmpUpdatedAt;
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt);
          final String _tmpSipCallId;
          if (_stmt.isNull(_columnIndexOfSipCallId)) {
            _tmpSipCallId = null;
          } else {
            _tmpSipCallId = _stmt.getText(_columnIndexOfSipCallId);
          }
          // Arguments must stay in the entity constructor's parameter order; swapping two fields
          // of the same type would still compile but store values in the wrong fields.
          _item = new CallHistoryEntity(_tmpId,_tmpAgentId,_tmpSipUsername,_tmpCustomerNumber,_tmpCallType,_tmpCallStatus,_tmpStartedAt,_tmpAnsweredAt,_tmpEndedAt,_tmpDuration,_tmpRatePerMinute,_tmpCostAmount,_tmpNetworkType,_tmpDeviceInfo,_tmpRecordingFilePath,_tmpRecordingMimeType,_tmpCreatedAt,_tmpUpdatedAt,_tmpSipCallId);
          _result.add(_item);
        }
        return _result;
      } finally {
        // Closed in finally so the prepared statement is released even when mapping a row throws.
        _stmt.close();
      }
    });
  }

  @Override
  @Nullable
  public Object findByCallId(@Nullable final String callId,
      @NonNull final Continuation<? super CallHistoryEntity> $completion) {
    // With LIMIT 1, if several rows share a sipCallId, only one is returned and which one is not
    // defined by the query. Because "sipCallId = NULL" is never true in SQL, a null callId matches
    // nothing and the result is null.
    final String _sql = "SELECT * FROM call_history WHERE sipCallId = ? LIMIT 1";
    // true, false selects a read-only connection without a transaction, which is enough for a
    // single SELECT.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // The only placeholder is bound before the column lookups. Binding does not depend on the
        // result columns, so this order is free.
        if (callId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, callId);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfAgentId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "agentId");
        final int _columnIndexOfSipUsername = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sipUsername");
        final int _columnIndexOfCustomerNumber = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "customerNumber");
        final int _columnIndexOfCallType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "callType");
        final int _columnIndexOfCallStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "callStatus");
        final int _columnIndexOfStartedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "startedAt");
        final int _columnIndexOfAnsweredAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "answeredAt");
        final int _columnIndexOfEndedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "endedAt");
        final int _columnIndexOfDuration = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "duration");
        final int _columnIndexOfRatePerMinute = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ratePerMinute");
        final int _columnIndexOfCostAmount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "costAmount");
        final int _columnIndexOfNetworkType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "networkType");
        final int _columnIndexOfDeviceInfo = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceInfo");
        final int _columnIndexOfRecordingFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recordingFilePath");
        final int _columnIndexOfRecordingMimeType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recordingMimeType");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt");
        final int _columnIndexOfSipCallId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sipCallId");
        final CallHistoryEntity _result;
        if (_stmt.step()) {
          // Same column-to-field mapping as in observeAll, written inline for a single row: each
          // nullable column becomes null when SQL NULL, and each primitive is read directly.
          _result = new CallHistoryEntity(_stmt.getLong(_columnIndexOfId),_stmt.isNull(_columnIndexOfAgentId) ? null : _stmt.getLong(_columnIndexOfAgentId),_stmt.isNull(_columnIndexOfSipUsername) ? null : _stmt.getText(_columnIndexOfSipUsername),_stmt.isNull(_columnIndexOfCustomerNumber) ? null : _stmt.getText(_columnIndexOfCustomerNumber),_stmt.isNull(_columnIndexOfCallType) ? null : _stmt.getText(_columnIndexOfCallType),_stmt.isNull(_columnIndexOfCallStatus) ? null : _stmt.getText(_columnIndexOfCallStatus),_stmt.getLong(_columnIndexOfStartedAt),_stmt.isNull(_columnIndexOfAnsweredAt) ? null : _stmt.getLong(_columnIndexOfAnsweredAt),_stmt.isNull(_columnIndexOfEndedAt) ? null : _stmt.getLong(_columnIndexOfEndedAt),_stmt.getLong(_columnIndexOfDuration),_stmt.isNull(_columnIndexOfRatePerMinute) ? null : _stmt.getDouble(_columnIndexOfRatePerMinute),_stmt.isNull(_columnIndexOfCostAmount) ? null : _stmt.getDouble(_columnIndexOfCostAmount),_stmt.isNull(_columnIndexOfNetworkType) ? null : _stmt.getText(_columnIndexOfNetworkType),_stmt.isNull(_columnIndexOfDeviceInfo) ? null : _stmt.getText(_columnIndexOfDeviceInfo),_stmt.isNull(_columnIndexOfRecordingFilePath) ? null : _stmt.getText(_columnIndexOfRecordingFilePath),_stmt.isNull(_columnIndexOfRecordingMimeType) ? null : _stmt.getText(_columnIndexOfRecordingMimeType),_stmt.getLong(_columnIndexOfCreatedAt),_stmt.getLong(_columnIndexOfUpdatedAt),_stmt.isNull(_columnIndexOfSipCallId) ? null : _stmt.getText(_columnIndexOfSipCallId));
        } else {
          // No matching row resumes the caller with null rather than throwing.
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  @Nullable
  public Object findLatestByCustomerNumber(@Nullable final String customerNumber,
      @NonNull final Continuation<? super CallHistoryEntity> $completion) {
    // Picks the most recent call to or from this number by startedAt. A null customerNumber
    // matches no row, for the same SQL NULL reason as in findByCallId, and gives null.
    final String _sql = "SELECT * FROM call_history WHERE customerNumber = ? ORDER BY startedAt DESC LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (customerNumber == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, customerNumber);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfAgentId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "agentId");
        final int _columnIndexOfSipUsername = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sipUsername");
        final int _columnIndexOfCustomerNumber = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "customerNumber");
        final int _columnIndexOfCallType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "callType");
        final int _columnIndexOfCallStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "callStatus");
        final int _columnIndexOfStartedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "startedAt");
        final int _columnIndexOfAnsweredAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "answeredAt");
        final int _columnIndexOfEndedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "endedAt");
        final int _columnIndexOfDuration = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "duration");
        final int _columnIndexOfRatePerMinute = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ratePerMinute");
        final int _columnIndexOfCostAmount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "costAmount");
        final int _columnIndexOfNetworkType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "networkType");
        final int _columnIndexOfDeviceInfo = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceInfo");
        final int _columnIndexOfRecordingFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recordingFilePath");
        final int _columnIndexOfRecordingMimeType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recordingMimeType");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt");
        final int _columnIndexOfSipCallId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sipCallId");
        final CallHistoryEntity _result;
        if (_stmt.step()) {
          _result = new CallHistoryEntity(_stmt.getLong(_columnIndexOfId),_stmt.isNull(_columnIndexOfAgentId) ? null : _stmt.getLong(_columnIndexOfAgentId),_stmt.isNull(_columnIndexOfSipUsername) ? null : _stmt.getText(_columnIndexOfSipUsername),_stmt.isNull(_columnIndexOfCustomerNumber) ? null : _stmt.getText(_columnIndexOfCustomerNumber),_stmt.isNull(_columnIndexOfCallType) ? null : _stmt.getText(_columnIndexOfCallType),_stmt.isNull(_columnIndexOfCallStatus) ? null : _stmt.getText(_columnIndexOfCallStatus),_stmt.getLong(_columnIndexOfStartedAt),_stmt.isNull(_columnIndexOfAnsweredAt) ? null : _stmt.getLong(_columnIndexOfAnsweredAt),_stmt.isNull(_columnIndexOfEndedAt) ? null : _stmt.getLong(_columnIndexOfEndedAt),_stmt.getLong(_columnIndexOfDuration),_stmt.isNull(_columnIndexOfRatePerMinute) ? null : _stmt.getDouble(_columnIndexOfRatePerMinute),_stmt.isNull(_columnIndexOfCostAmount) ? null : _stmt.getDouble(_columnIndexOfCostAmount),_stmt.isNull(_columnIndexOfNetworkType) ? null : _stmt.getText(_columnIndexOfNetworkType),_stmt.isNull(_columnIndexOfDeviceInfo) ? null : _stmt.getText(_columnIndexOfDeviceInfo),_stmt.isNull(_columnIndexOfRecordingFilePath) ? null : _stmt.getText(_columnIndexOfRecordingFilePath),_stmt.isNull(_columnIndexOfRecordingMimeType) ? null : _stmt.getText(_columnIndexOfRecordingMimeType),_stmt.getLong(_columnIndexOfCreatedAt),_stmt.getLong(_columnIndexOfUpdatedAt),_stmt.isNull(_columnIndexOfSipCallId) ? null : _stmt.getText(_columnIndexOfSipCallId));
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  @Nullable
  public Object updateSipCallId(final long id, @Nullable final String callId, final long updatedAt,
      @NonNull final Continuation<? super Unit> $completion) {
    // Sets the call id on the row with key id. An id with no row changes nothing and raises no
    // error. A null callId stores NULL, after which updateLifecycle can no longer reach that row.
    final String _sql = "UPDATE call_history SET sipCallId = ?, updatedAt = ? WHERE id = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (callId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, callId);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, updatedAt);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, id);
        // step() runs the UPDATE. The count of changed rows is not reported; the method always
        // completes with Unit.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  @Nullable
  public Object updateLifecycle(@Nullable final String callId, @Nullable final String callStatus,
      @Nullable final Long answeredAt, @Nullable final Long endedAt, final long duration,
      @Nullable final Double ratePerMinute, @Nullable final Double costAmount,
      @Nullable final String recordingFilePath, @Nullable final String recordingMimeType,
      final long updatedAt, @NonNull final Continuation<? super Unit> $completion) {
    // callStatus, duration and updatedAt are always overwritten, so a null callStatus clears the
    // stored status. The other fields use COALESCE, so a null argument keeps the stored value.
    // Example: stored answeredAt 1000 and endedAt NULL, then a call with answeredAt null and
    // endedAt 5000 leaves answeredAt at 1000 and sets endedAt to 5000. A value once set cannot be
    // cleared back to NULL through this method.
    final String _sql = "\n"
            + "        UPDATE call_history\n"
            + "        SET callStatus = ?,\n"
            + "            answeredAt = COALESCE(?, answeredAt),\n"
            + "            endedAt = COALESCE(?, endedAt),\n"
            + "            duration = ?,\n"
            + "            ratePerMinute = COALESCE(?, ratePerMinute),\n"
            + "            costAmount = COALESCE(?, costAmount),\n"
            + "            recordingFilePath = COALESCE(?, recordingFilePath),\n"
            + "            recordingMimeType = COALESCE(?, recordingMimeType),\n"
            + "            updatedAt = ?\n"
            + "        WHERE sipCallId = ?\n"
            + "        ";
    // Runs as a write transaction. Every row whose sipCallId equals callId is updated, and a null
    // callId matches none.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Positions follow the placeholders in the SQL, not the Java parameter order: callId comes
        // first among the parameters but fills the tenth placeholder, in the WHERE clause.
        int _argIndex = 1;
        if (callStatus == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, callStatus);
        }
        _argIndex = 2;
        // A null here binds SQL NULL, which makes the COALESCE keep the current answeredAt.
        if (answeredAt == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, answeredAt);
        }
        _argIndex = 3;
        if (endedAt == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, endedAt);
        }
        _argIndex = 4;
        // duration is a primitive and always replaces the stored value, so passing 0 resets it to
        // 0.
        _stmt.bindLong(_argIndex, duration);
        _argIndex = 5;
        if (ratePerMinute == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindDouble(_argIndex, ratePerMinute);
        }
        _argIndex = 6;
        if (costAmount == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindDouble(_argIndex, costAmount);
        }
        _argIndex = 7;
        if (recordingFilePath == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, recordingFilePath);
        }
        _argIndex = 8;
        if (recordingMimeType == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, recordingMimeType);
        }
        _argIndex = 9;
        // updatedAt is refreshed on every lifecycle update, even when the COALESCE columns keep
        // their stored values.
        _stmt.bindLong(_argIndex, updatedAt);
        _argIndex = 10;
        // Binding the WHERE value last completes all ten placeholders before step() runs.
        if (callId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, callId);
        }
        // Executes the UPDATE. A callId matching no row completes normally with nothing changed.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  @Nullable
  public Object clear(@NonNull final Continuation<? super Unit> $completion) {
    // Deletes every row with no condition. Because it is a write to call_history, any active
    // observeAll Flow re-queries and emits an empty list.
    final String _sql = "DELETE FROM call_history";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // A single step() is enough for a DELETE, since it returns no rows to iterate.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No type converters are needed, because every field maps straight to an SQLite INTEGER, REAL
    // or TEXT binding.
    return Collections.emptyList();
  }
}
