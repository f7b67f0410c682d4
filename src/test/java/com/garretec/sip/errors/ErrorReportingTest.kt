/*
 * Checks how the app's error log service reports failures to StandIns.backend. An uncaught crash
 * is only written to a SharedPreferences queue and is sent at the next app start. A handled
 * exception is sent at once, or queued while the backend is paused, and the queue keeps just the
 * newest thirty entries. The test reads the queue's JSON straight from the "error_log_queue"
 * preferences and compares it with the log lines the backend received, which each start with
 * "source=".
 */
package com.garretec.sip.errors

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.garretec.sip.SipApplication
import com.garretec.sip.testing.StandInRunner
import com.garretec.sip.testing.StandIns
import com.garretec.sip.waitFor
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(StandInRunner::class)
class ErrorReportingTest {
    private val app = ApplicationProvider.getApplicationContext<SipApplication>()
    private val backend = StandIns.backend
    /**
     * The preferences file and the "pending_logs" key read here must match the ones the service
     * writes, or queue() would always see an empty array.
     */
    private val prefs = app.getSharedPreferences("error_log_queue", Context.MODE_PRIVATE)

    /** The messages of the queued entries, oldest first. */
    private fun queue() = JsonParser.parseString(prefs.getString("pending_logs", "[]")).asJsonArray
        .map { it.asJsonObject["message"].asString }

    /**
     * Filters on the "source=$source |" prefix; an empty source picks the entries sent with a
     * blank source, which is how the old queued entries without one arrive.
     */
    private fun received(source: String) = backend.errorLogs().filter { it.startsWith("source=$source |") }

    @Test
    fun crashIsQueuedAndSentAtTheNextStart() {
        // Keeps the JVM's handler so the finally can put it back; otherwise the handlers installed
        // here would stay in place for later tests.
        val before = Thread.getDefaultUncaughtExceptionHandler()
        try {
            // The app hands the crash on to the handler it found, here one that keeps the JVM up.
            Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
            app.container.errorLogService.installGlobalCrashHandler()
            // join waits for the thread to die, so the crash handler has queued the entry before
            // the asserts run.
            thread(name = "worker") { throw IllegalStateException("boom") }.join()
            assertEquals(listOf("boom"), queue())
            // At crash time nothing is sent; the entry is only queued.
            assertTrue(received("uncaught_exception").isEmpty())

            // Rerunning onCreate acts as the next process start, which sends and then empties the
            // queue.
            app.onCreate()
            waitFor { received("uncaught_exception").isNotEmpty() && queue().isEmpty() }
            val sent = received("uncaught_exception").single()
            // The sent line carries the message, the exception class, fatal=true and the crashing
            // thread's name.
            assertTrue(sent, sent.contains("| message=boom | exception=java.lang.IllegalStateException | fatal=true | thread=worker |"))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }

    @Test
    fun handledErrorsAreSentAtOnceOrQueuedKeepingTheNewestThirty() {
        val service = app.container.errorLogService
        service.logHandledException("billing", IllegalStateException("sent now"), extra = mapOf("call" to "c1"))
        waitFor { received("billing").isNotEmpty() }
        // A handled error is sent with fatal=false; its extra map is written as call=c1, followed
        // by a newline and the exception's stack text.
        assertTrue(received("billing").single().contains("| fatal=false |"))
        assertTrue(received("billing").single().contains("| extra=call=c1\njava.lang.IllegalStateException: sent now"))

        // A full queue of older, partly written entries; the newest one pushes the oldest out.
        val old = JsonArray().apply { repeat(30) { add(JsonObject().apply { addProperty("message", "old$it") }) } }
        // commit writes synchronously, so the service finds the 30 entries before the next log is
        // queued.
        prefs.edit().putString("pending_logs", old.toString()).commit()
        backend.pause()
        service.logHandledException("billing", IllegalStateException("offline"))
        // The queue is written asynchronously, so the test waits until "offline" is the last
        // entry.
        waitFor { queue().last() == "offline" }
        // Worked case: old0 to old29 is 30 entries; adding "offline" makes 31, old0 is dropped,
        // and old1 to old29 plus "offline" remain.
        assertEquals((1..29).map { "old$it" } + "offline", queue())

        backend.resume()
        service.flushPendingLogs()
        waitFor { queue().isEmpty() }
        fun messages(source: String) = received(source).map { it.substringAfter("message=").substringBefore(" |") }
        // "billing" got the direct send and the queued one in that order, while the old entries,
        // having no source, arrive under an empty one.
        assertEquals(listOf("sent now", "offline"), messages("billing"))
        assertEquals((1..29).map { "old$it" }, messages(""))
    }
}
