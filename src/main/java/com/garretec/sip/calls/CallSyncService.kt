/*
 * Sends call log records to a remote API, with every call event handled the same way. The five
 * public event methods all pass the payload to syncCallLog. When sync is enabled, syncCallLog
 * uploads the payload's multipart fields and audio part on the IO dispatcher. The user sees a
 * toast when sync is skipped, starts, succeeds or fails, and each outcome is also logged.
 */
package com.garretec.sip.calls

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.garretec.sip.api.CallApiService
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

class CallSyncService(
    private val context: Context,
    private val enabled: Boolean,
    private val api: CallApiService
) {
    /**
     * All five event methods behave the same, so the server learns the event only from the
     * payload's own type and status fields.
     */
    suspend fun syncCallStarted(payload: CallSyncPayload) {
        syncCallLog(payload)
    }

    suspend fun syncCallAnswered(payload: CallSyncPayload) {
        syncCallLog(payload)
    }

    suspend fun syncCallEnded(payload: CallSyncPayload) {
        syncCallLog(payload)
    }

    suspend fun syncCallMissed(payload: CallSyncPayload) {
        syncCallLog(payload)
    }

    suspend fun syncCallFailed(payload: CallSyncPayload) {
        syncCallLog(payload)
    }

    private suspend fun syncCallLog(payload: CallSyncPayload) {
        if (!enabled) {
            notifyUser("Call log sync disabled")
            Log.d("CallSyncService", "Call log sync skipped because sync is disabled")
            return
        }

        // Builds the text used in toasts and logs. For example, type "out", status "ended" and
        // number "555" give "out/ended 555".
        val summary = "${payload.callType}/${payload.callStatus} ${payload.customerNumber}"
        notifyUser("Call log sync started: $summary")
        Log.d("CallSyncService", "Syncing call log: ${payload.toLogSummary()}")

        // Upload failures are caught here and reported by toast and log, so they do not reach the
        // caller. A cancellation is passed on.
        runCatching {
            // The caller suspends until the upload returns, and the network call runs off the
            // caller's thread.
            withContext(Dispatchers.IO) {
                api.syncCallLog(payload.toMultipartFields(), payload.toAudioPart())
            }
        }.onSuccess {
            notifyUser("Call log synced: $summary")
            Log.d("CallSyncService", "Call log sync succeeded for $summary")
        }.onFailure { error ->
            if (error is CancellationException) throw error
            val message = toReadableMessage(error)
            notifyUser("Call log sync failed: $message")
            Log.e("CallSyncService", "Failed to sync call log: $message", error)
        }
    }

    private fun toReadableMessage(error: Throwable): String {
        return when (error) {
            is HttpException -> {
                // A missing response or error body becomes an empty string, which falls back to
                // the HTTP status message. For example, code 500 with body " oops " gives "HTTP
                // 500: oops".
                val body = error.response()?.errorBody()?.string()?.trim().orEmpty()
                if (body.isNotBlank()) {
                    "HTTP ${error.code()}: $body"
                } else {
                    "HTTP ${error.code()}: ${error.message()}"
                }
            }

            else -> error.message ?: "Unknown error"
        }
    }

    private fun notifyUser(message: String) {
        // Posting to the main looper lets this be called from IO threads. The toast may appear
        // after syncCallLog has returned.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }
}
