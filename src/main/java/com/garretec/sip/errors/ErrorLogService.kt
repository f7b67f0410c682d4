/*
 * Records exceptions as device and app details plus a stack trace, uploads them through
 * ErrorLogApiService, and keeps crash-time or failed entries as a JSON array in SharedPreferences.
 * Crashes caught by the installed default handler are only written to that queue, while handled
 * exceptions are sent at once and queued only when sending fails. flushPendingLogs() later resends
 * the queue in a background coroutine. Both enqueue() and the final write of a flush change the
 * queue under this object's monitor, and flushes run one at a time under flushMutex.
 */
package com.garretec.sip.errors

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Process
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.garretec.sip.BuildConfig
import com.garretec.sip.api.ErrorLogApiService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Crash logger and error queue.
 *
 *  - global uncaught exceptions are queued and uploaded later via flushPendingLogs()
 *  - handled failures can be reported with logHandledException(...)
 *  - if the backend/network is unavailable, error logs are stored in
 *    SharedPreferences and retried later via flushPendingLogs()
 */
class ErrorLogService(
    context: Context,
    private val api: ErrorLogApiService,
    private val gson: Gson
) {
    /**
     * The application context is kept, so the service does not hold on to an Activity or other
     * short-lived context passed in.
     */
    private val appContext = context.applicationContext
    private val prefs: SharedPreferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * SupervisorJob keeps one failed send or flush from cancelling the others; all network and
     * disk work runs on the IO dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val flushMutex = Mutex()

    /**
     * Call once, early: the handler wraps whatever default handler is set at that moment, so a
     * second call would wrap this one and queue each crash twice.
     */
    fun installGlobalCrashHandler() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                // Failures while building or storing the entry are swallowed, so the crash still
                // reaches the previous handler below.
                enqueue(buildEntry("uncaught_exception", throwable, fatal = true, threadName = thread.name))
            }
            // With no earlier handler, the process is killed directly, and exitProcess follows as
            // a second way to end it.
            previous?.uncaughtException(thread, throwable) ?: run {
                Process.killProcess(Process.myPid())
                exitProcess(10)
            }
        }
    }

    fun flushPendingLogs() {
        // Cheap check on the calling thread, so no coroutine starts when the queue is empty; the
        // queue is read again inside the lock because it may change before the coroutine runs.
        if (readPending().isEmpty()) return
        scope.launch {
            // One flush at a time, each sending the queue as it stands when its turn comes.
            flushMutex.withLock {
                val queued = readPending()
                val remaining = mutableListOf<ErrorLogEntry>()
                // Entries are sent one by one in queue order, oldest first, and one failure does
                // not stop the rest: with three queued and the second failing, only the second is
                // kept.
                queued.forEach { item ->
                    if (!send(item)) remaining.add(item)
                }
                // Entries that still failed are written back and retried on the next flush, with
                // those queued meanwhile. If every send succeeds, only those stay.
                synchronized(this@ErrorLogService) { writePending(remaining + (readPending() - queued.toSet())) }
            }
        }
    }

    /**
     * A handled error is tried against the API at once and reaches the queue only if that send
     * fails; the call returns without waiting.
     */
    fun logHandledException(
        source: String,
        throwable: Throwable,
        fatal: Boolean = false,
        extra: Map<String, String> = emptyMap()
    ) {
        // Built before launching, so the thread name and timestamp are the caller's, not those of
        // the IO worker.
        val entry = buildEntry(source, throwable, fatal, extra = extra)
        scope.launch {
            if (!send(entry)) enqueue(entry)
        }
    }

    private fun buildEntry(
        source: String,
        throwable: Throwable,
        fatal: Boolean,
        threadName: String = Thread.currentThread().name,
        extra: Map<String, String> = emptyMap()
    ): ErrorLogEntry {
        // A null exception message falls back to the simple class name, so a bare
        // IllegalStateException gives the message IllegalStateException; a null Android release is
        // stored as empty.
        return ErrorLogEntry(
            source = source,
            message = throwable.message ?: throwable.javaClass.simpleName,
            stackTrace = throwable.stackTraceToString(),
            exceptionClass = throwable.javaClass.name,
            fatal = fatal,
            threadName = threadName,
            manufacturer = Build.MANUFACTURER,
            brand = Build.BRAND,
            model = Build.MODEL,
            device = Build.DEVICE,
            androidVersion = Build.VERSION.RELEASE ?: "",
            sdkInt = Build.VERSION.SDK_INT,
            appId = BuildConfig.APPLICATION_ID,
            appVersion = BuildConfig.VERSION_NAME,
            timestamp = System.currentTimeMillis(),
            extra = extra
        )
    }

    /**
     * Read-modify-write of the stored queue; the monitor is the service instance, the same one
     * flushPendingLogs() takes when it writes back, so neither overwrites the other's change.
     */
    @Synchronized
    private fun enqueue(entry: ErrorLogEntry) {
        val queue = readPending().toMutableList()
        queue.add(entry)
        // Only the newest MAX_PENDING entries are kept: with 30 stored, adding one drops the
        // oldest.
        writePending(queue.takeLast(MAX_PENDING))
    }

    private fun readPending(): List<ErrorLogEntry> {
        // A missing key or text that does not parse as a JSON array gives an empty queue, and
        // array elements that are not objects are skipped.
        val raw = prefs.getString(KEY_PENDING, null) ?: return emptyList()
        val array = runCatching { gson.fromJson(raw, JsonArray::class.java) }.getOrNull() ?: return emptyList()
        return array.mapNotNull { item ->
            item.takeIf { it.isJsonObject }?.asJsonObject?.let { ErrorLogEntry.fromJsonObject(it) }
        }
    }

    /**
     * Replaces the whole stored queue with the given list; an empty list stores an empty array.
     */
    private fun writePending(entries: List<ErrorLogEntry>) {
        val array = JsonArray()
        entries.forEach { array.add(it.toStorageJson()) }
        // Written at once, so a crash entry is on disk before the process ends.
        prefs.edit().putString(KEY_PENDING, array.toString()).commit()
    }

    /**
     * Success means only that syncErrorLog returned without throwing; its result is not inspected,
     * and any exception counts as a failure.
     */
    private suspend fun send(entry: ErrorLogEntry): Boolean = runCatching {
        api.syncErrorLog(entry.toJsonObject())
    }.isSuccess

    /**
     * Equality covers every field, which the flush relies on to tell entries it just sent from
     * ones queued while it ran.
     */
    private data class ErrorLogEntry(
        val source: String,
        val message: String,
        val stackTrace: String,
        val exceptionClass: String,
        val fatal: Boolean,
        val threadName: String,
        val manufacturer: String,
        val brand: String,
        val model: String,
        val device: String,
        val androidVersion: String,
        val sdkInt: Int,
        val appId: String,
        val appVersion: String,
        val timestamp: Long,
        val extra: Map<String, String>
    ) {
        /**
         * The upload carries a single "error" property holding the text from buildErrorText(), not
         * the separate fields stored locally.
         */
        fun toJsonObject(): JsonObject = JsonObject().apply {
            addProperty("error", buildErrorText())
        }

        // Full field set for the local queue, readable again by fromJsonObject()
        fun toStorageJson(): JsonObject = JsonObject().apply {
            addProperty("source", source)
            addProperty("message", message)
            addProperty("stack_trace", stackTrace)
            addProperty("exception_class", exceptionClass)
            addProperty("fatal", fatal)
            addProperty("thread_name", threadName)
            addProperty("manufacturer", manufacturer)
            addProperty("brand", brand)
            addProperty("model", model)
            addProperty("device", device)
            addProperty("android_version", androidVersion)
            addProperty("sdk_int", sdkInt)
            addProperty("app_id", appId)
            addProperty("app_version", appVersion)
            addProperty("timestamp", timestamp)
            add("extra", JsonObject().apply { extra.forEach { (key, value) -> addProperty(key, value) } })
        }

        private fun buildErrorText(): String {
            // Formatted in the device's default time zone with Locale.US, so the digits stay ASCII
            // whatever the user's locale.
            val formattedTs = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(timestamp))
            // Extra entries ref=7 and step=login give "ref=7, step=login" in the map's iteration
            // order; an empty map gives a blank string, and the extra part is left out.
            val extraStr = extra.entries.joinToString(", ") { "${it.key}=${it.value}" }
            return buildString {
                append("source=").append(source)
                append(" | message=").append(message)
                append(" | exception=").append(exceptionClass)
                append(" | fatal=").append(fatal)
                append(" | thread=").append(threadName)
                append(" | device=").append(manufacturer).append(" ").append(model)
                append(" | brand=").append(brand)
                append(" | android=").append(androidVersion).append(" (SDK ").append(sdkInt).append(")")
                append(" | app=").append(appId).append(" ").append(appVersion)
                append(" | time=").append(formattedTs)
                if (extraStr.isNotBlank()) append(" | extra=").append(extraStr)
                // The full stack trace follows on its own lines after the one-line summary.
                append("\n").append(stackTrace)
            }
        }

        companion object {
            /**
             * Missing keys fall back to empty strings, false, 0 or an empty map, so entries stored
             * with fewer fields still load.
             */
            fun fromJsonObject(json: JsonObject): ErrorLogEntry = ErrorLogEntry(
                source = json.get("source")?.asString.orEmpty(),
                message = json.get("message")?.asString.orEmpty(),
                stackTrace = json.get("stack_trace")?.asString.orEmpty(),
                exceptionClass = json.get("exception_class")?.asString.orEmpty(),
                fatal = json.get("fatal")?.asBoolean ?: false,
                threadName = json.get("thread_name")?.asString.orEmpty(),
                manufacturer = json.get("manufacturer")?.asString.orEmpty(),
                brand = json.get("brand")?.asString.orEmpty(),
                model = json.get("model")?.asString.orEmpty(),
                device = json.get("device")?.asString.orEmpty(),
                androidVersion = json.get("android_version")?.asString.orEmpty(),
                sdkInt = json.get("sdk_int")?.asInt ?: 0,
                appId = json.get("app_id")?.asString.orEmpty(),
                appVersion = json.get("app_version")?.asString.orEmpty(),
                timestamp = json.get("timestamp")?.asLong ?: 0L,
                extra = json.get("extra")
                    ?.takeIf { it.isJsonObject }
                    ?.asJsonObject
                    ?.entrySet()
                    ?.associate { it.key to it.value.asString }
                    ?: emptyMap()
            )
        }
    }

    companion object {
        private const val PREFS_NAME = "error_log_queue"
        private const val KEY_PENDING = "pending_logs"
        /**
         * Cap on the stored queue, applied by enqueue().
         */
        private const val MAX_PENDING = 30
    }
}
