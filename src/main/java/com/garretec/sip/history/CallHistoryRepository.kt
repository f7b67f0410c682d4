/*
 * Tracks each call's lifecycle in the local history table and reports finished calls for syncing.
 * createInitialRecord inserts a row while holding a mutex, and markAnswered and markEnded take the
 * same mutex for their lookup by SIP call id, so a lookup cannot run while that insert is in
 * progress. If the id lookup misses, they fall back to the latest row for the customer number. If
 * both miss, they return without writing anything. markEnded works out duration and cost, writes
 * them, then hands a copy of the row carrying those values to the sync service.
 */
package com.garretec.sip.history

import android.os.Build
import com.garretec.sip.calls.CallSyncPayload
import com.garretec.sip.calls.CallSyncService
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Persists call history to Room and hands ended calls to [CallSyncService].
 * The local record is always updated before syncing.
 */
class CallHistoryRepository(
    private val dao: CallHistoryDao,
    private val callSyncService: CallSyncService
) {
    /** Held while a call's first row is written, so that a quick answer or end finds the row. */
    private val initialRecordLock = Mutex()

    /** Observes all call history records. */
    fun observeHistory(): Flow<List<CallHistoryEntity>> = dao.observeAll()

    /** Inserts the initial record for a call. */
    suspend fun createInitialRecord(
        callId: String,
        callType: String,
        callStatus: String,
        customerNumber: String?,
        sipUsername: String?,
        agentId: Long?,
        networkType: String?,
        ratePerMinute: Double? = null
    ): Unit = initialRecordLock.withLock {
        // The same timestamp fills startedAt, createdAt and updatedAt, so a new row shows them
        // equal.
        val now = System.currentTimeMillis()
        dao.insert(
            CallHistoryEntity(
                sipCallId = callId,
                callType = callType,
                callStatus = callStatus,
                customerNumber = customerNumber.orEmpty(),
                sipUsername = sipUsername.orEmpty(),
                agentId = agentId,
                startedAt = now,
                duration = 0,
                ratePerMinute = ratePerMinute,
                networkType = networkType.orEmpty(),
                deviceInfo = "${Build.MANUFACTURER} ${Build.MODEL} (Android ${Build.VERSION.RELEASE})",
                createdAt = now,
                updatedAt = now
            )
        )
    }

    /** Marks a call as answered. */
    suspend fun markAnswered(callId: String, customerNumber: String? = null) {
        val now = System.currentTimeMillis()
        // Only the id lookup waits on the lock; the customer-number fallback runs outside it.
        val record = initialRecordLock.withLock { dao.findByCallId(callId) }
            ?: customerNumber?.let { dao.findLatestByCustomerNumber(it) }
            ?: return

        // This may first rewrite the row's stored SIP id, so the update below targets the id that
        // is stored after that step.
        val resolvedCallId = resolveCallId(record, callId, now)
        // The stored duration, rate, cost and recording values are passed back as read, and
        // endedAt is passed as null.
        dao.updateLifecycle(
            callId = resolvedCallId,
            callStatus = "answered",
            answeredAt = now,
            endedAt = null,
            duration = record.duration,
            ratePerMinute = record.ratePerMinute,
            costAmount = record.costAmount,
            recordingFilePath = record.recordingFilePath,
            recordingMimeType = record.recordingMimeType,
            updatedAt = now
        )
    }

    /** Records the end of a call with the given status, duration, cost and recording. */
    suspend fun markEnded(
        callId: String,
        status: String,
        customerNumber: String? = null,
        durationSeconds: Long? = null,
        fallbackRatePerMinute: Double? = null,
        recordingFilePath: String? = null,
        recordingMimeType: String? = null
    ) {
        val now = System.currentTimeMillis()
        val record = initialRecordLock.withLock { dao.findByCallId(callId) }
            ?: customerNumber?.let { dao.findLatestByCustomerNumber(it) }
            ?: return

        val resolvedCallId = resolveCallId(record, callId, now)
        val answeredAt = record.answeredAt
        // An explicit duration wins. Otherwise the elapsed time since answering is used, in whole
        // seconds and never negative; for example, answeredAt 95,500 ms before now gives 95. An
        // unanswered call gets 0.
        val duration = durationSeconds
            ?: answeredAt?.let { ((now - it) / 1000).coerceAtLeast(0) }
            ?: 0L

        // Type matching ignores case, so "Incoming" also counts as inbound.
        val isInbound = record.callType.equals("incoming", ignoreCase = true)
        // Inbound calls keep no rate. Other calls prefer the rate stored at creation over the
        // caller's fallback.
        val ratePerMinute = if (isInbound) null else (record.ratePerMinute ?: fallbackRatePerMinute)
        // With no rate available, the cost is 0.0 rather than null.
        val costAmount = if (isInbound || ratePerMinute == null) {
            0.0
        } else {
            calculateCallCost(duration, ratePerMinute)
        }
        // New recording details replace stored ones only when supplied.
        val recordingPath = recordingFilePath ?: record.recordingFilePath
        val recordingMime = recordingMimeType ?: record.recordingMimeType

        dao.updateLifecycle(
            callId = resolvedCallId,
            callStatus = status,
            answeredAt = answeredAt,
            endedAt = now,
            duration = duration,
            ratePerMinute = ratePerMinute,
            costAmount = costAmount,
            recordingFilePath = recordingPath,
            recordingMimeType = recordingMime,
            updatedAt = now
        )

        // The payload is built from the fetched row plus the values just written, without reading
        // the row again.
        val updated = record.copy(
            callStatus = status,
            answeredAt = answeredAt,
            endedAt = now,
            duration = duration,
            ratePerMinute = ratePerMinute,
            costAmount = costAmount,
            recordingFilePath = recordingPath,
            recordingMimeType = recordingMime,
            updatedAt = now
        )

        // Sync runs only after the local update has returned.
        callSyncService.syncCallEnded(updated.toSyncPayload())
    }

    /**
     * Stores a new non-blank SIP call id on the record; otherwise returns the stored id,
     * falling back to the given one when the stored id is blank.
     */
    private suspend fun resolveCallId(record: CallHistoryEntity, callId: String, now: Long): String {
        // A non-blank id that differs from the stored one replaces it and is returned.
        if (callId.isNotBlank() && record.sipCallId != callId) {
            dao.updateSipCallId(record.id, callId, now)
            return callId
        }
        // If the stored id is blank and the given id is also blank, the blank given id is
        // returned.
        return record.sipCallId.ifBlank { callId }
    }

    private fun CallHistoryEntity.toSyncPayload() = CallSyncPayload(
        callId = sipCallId.ifBlank { id.toString() },
        callType = callType,
        callStatus = callStatus,
        customerNumber = customerNumber,
        sipUsername = sipUsername,
        agentId = agentId,
        networkType = networkType,
        startedAt = startedAt,
        durationSeconds = duration,
        ratePerMinute = ratePerMinute,
        costAmount = costAmount,
        answeredAt = answeredAt,
        endedAt = endedAt,
        deviceInfo = deviceInfo,
        createdAt = createdAt,
        updatedAt = updatedAt,
        audioFilePath = recordingFilePath,
        audioMimeType = recordingMimeType
    )

    private fun calculateCallCost(durationSeconds: Long, ratePerMinute: Double): Double {
        // Cost is pro-rated per second without rounding; for example, 90 s at 2.0 per minute gives
        // 1.5 × 2.0 = 3.0.
        return (durationSeconds / 60.0) * ratePerMinute
    }
}
