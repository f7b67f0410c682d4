/*
 * Gives Room access to the call_history table. It inserts rows, streams all rows newest first,
 * looks up a row by call id or customer number, and patches rows in place.
 */
package com.garretec.sip.history

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CallHistoryDao {
    /**
     * On a key conflict, the old row is replaced by the new one, and the new row id is returned.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: CallHistoryEntity): Long

    /**
     * The Flow emits the whole list again after each change to the table.
     */
    @Query("SELECT * FROM call_history ORDER BY created_at DESC")
    fun observeAll(): Flow<List<CallHistoryEntity>>

    /**
     * If several rows share a call id, only one is returned. Null means no row matches.
     */
    @Query("SELECT * FROM call_history WHERE call_id = :callId LIMIT 1")
    suspend fun findByCallId(callId: String): CallHistoryEntity?

    @Query("SELECT * FROM call_history WHERE customer_number = :customerNumber ORDER BY created_at DESC LIMIT 1")
    suspend fun findLatestByCustomerNumber(customerNumber: String): CallHistoryEntity?

    @Query("UPDATE call_history SET call_id = :callId, updated_at = :updatedAt WHERE id = :id")
    suspend fun updateSipCallId(
        id: Long,
        callId: String,
        updatedAt: Long
    )

    /**
     * Every listed column is overwritten, nulls included, so callers must pass current values for
     * any field they want to keep. Every row with this call id is changed, and none is changed if
     * the id is absent.
     */
    @Query(
        """
        UPDATE call_history
        SET call_status = :callStatus,
            answered_at = :answeredAt,
            ended_at = :endedAt,
            duration = :duration,
            rate_per_minute = :ratePerMinute,
            cost_amount = :costAmount,
            recording_file_path = :recordingFilePath,
            recording_mime_type = :recordingMimeType,
            updated_at = :updatedAt
        WHERE call_id = :callId
        """
    )
    suspend fun updateLifecycle(
        callId: String,
        callStatus: String?,
        answeredAt: Long?,
        endedAt: Long?,
        duration: Long,
        ratePerMinute: Double?,
        costAmount: Double?,
        recordingFilePath: String?,
        recordingMimeType: String?,
        updatedAt: Long
    )

    /**
     * Deletes all rows. Collectors of observeAll then receive an empty list.
     */
    @Query("DELETE FROM call_history")
    suspend fun clear()
}
