/*
 * Tests CallHistoryRepository against an in-memory Room database of its own, with CallSyncService
 * sending through the app container's callApiService. Rows are put in through the DAO with status
 * "calling", then passed through markAnswered or markEnded and read back through observeAll, while
 * uploads are checked on StandIns.backend. The file also checks CallSyncPayload's multipart fields
 * and audio part, and how CallRecordingManager names recording files and deletes them, using a
 * linphone Core.
 */
package com.garretec.sip.history

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.garretec.sip.SipApplication
import com.garretec.sip.calls.CallRecordingManager
import com.garretec.sip.calls.CallSyncPayload
import com.garretec.sip.calls.CallSyncService
import com.garretec.sip.storage.AppDatabase
import com.garretec.sip.testing.StandInRunner
import com.garretec.sip.testing.StandIns
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.Factory

/** The rules of markEnded/markAnswered, the sync payload and the recording files. */
@RunWith(StandInRunner::class)
class CallHistoryRulesTest {
    private val app = ApplicationProvider.getApplicationContext<SipApplication>()
    /**
     * A new in-memory database for each test instance, closed in close, so rows never carry over
     * between tests.
     */
    private val db = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).build()
    private val dao = db.callHistoryDao()
    /**
     * The second argument true turns uploading on; syncSwitchedOffUploadsNothing builds a second
     * repository with false.
     */
    private val repository = CallHistoryRepository(dao, CallSyncService(app, true, app.container.callApiService))

    /**
     * login is a suspend call, so init blocks until the session exists, before any test runs.
     */
    init {
        // The backend takes call logs from a signed-in agent.
        runBlocking { app.container.authRepository.login("amina@example.com", "secret1") }
    }

    @After
    fun close() = db.close()

    /**
     * Room refuses queries on the main thread, so test bodies run on the IO dispatcher.
     */
    private fun io(block: suspend () -> Unit) = runBlocking(Dispatchers.IO) { block() }

    /**
     * Inserts a row in state "calling" and returns its id; answeredAgo puts answeredAt that many
     * milliseconds before now.
     */
    private suspend fun add(
        callId: String,
        number: String = "5550100",
        type: String = "outgoing",
        rate: Double? = null,
        answeredAgo: Long? = null,
        startedAt: Long = System.currentTimeMillis(),
    ) = dao.insert(
        CallHistoryEntity(
            sipCallId = callId, customerNumber = number, callType = type, callStatus = "calling", sipUsername = "1001",
            ratePerMinute = rate, answeredAt = answeredAgo?.let { System.currentTimeMillis() - it }, startedAt = startedAt,
        ),
    )

    /**
     * single fails the test when no row has the id.
     */
    private suspend fun row(id: Long) = dao.observeAll().first().single { it.id == id }

    private suspend fun costOf(id: Long) = row(id).let { listOf(it.duration, it.ratePerMinute, it.costAmount) }

    @Test
    fun markEndedTakesDurationRateAndCostByItsRules() = io {
        // Worked case: answered 95.4 s ago gives 95 whole seconds; the row's own rate 2.0 wins
        // over the fallback 9.0; cost is 95 / 60 × 2.0 ≈ 3.1667.
        val answered = add("a", rate = 2.0, answeredAgo = 95_400)
        repository.markEnded("a", "ended", fallbackRatePerMinute = 9.0)
        assertEquals(listOf(95L, 2.0, 95 / 60.0 * 2.0), costOf(answered))
        val fallback = add("b")
        // With no answer time and no rate, the given 90 s and the fallback 2.0 are used: 90 / 60 ×
        // 2.0 = 3.0.
        repository.markEnded("b", "ended", durationSeconds = 90, fallbackRatePerMinute = 2.0)
        assertEquals(listOf(90L, 2.0, 3.0), costOf(fallback))
        val unanswered = add("c", rate = 2.0)
        // Never answered and no duration given: 0 s and a cost of 0.0, while the row keeps its
        // rate.
        repository.markEnded("c", "failed")
        assertEquals(listOf(0L, 2.0, 0.0), costOf(unanswered))
        val noRate = add("d")
        // With no rate anywhere, the rate stays null and the cost is 0.0, not null.
        repository.markEnded("d", "ended", durationSeconds = 60)
        assertEquals(listOf(60L, null, 0.0), costOf(noRate))
        val incoming = add("e", type = "incoming")
        // An incoming call ignores the fallback rate, so it has no rate and costs 0.0.
        repository.markEnded("e", "ended", durationSeconds = 60, fallbackRatePerMinute = 2.0)
        assertEquals(listOf(60L, null, 0.0), costOf(incoming))
        // Each markEnded above uploaded exactly one log, in call order.
        assertEquals(listOf("ended", "ended", "failed", "ended", "ended"), StandIns.backend.callLogs().map { it["call_status"] })
    }

    @Test
    fun theRowIsFoundByCallIdThenNumberAndTheCallIdResolved() = io {
        val stored = add("sip-0", number = "5550100")
        // A blank call id makes the lookup fall back to the number; the row keeps its stored id
        // "sip-0".
        repository.markAnswered("", customerNumber = "5550100")
        assertEquals(listOf("sip-0", "answered"), row(stored).let { listOf(it.sipCallId, it.callStatus) })

        val blank = add("", number = "5550155")
        // When both the row's id and the given id are blank, the upload's call_id is the row's
        // database id as text.
        repository.markEnded("", "missed", customerNumber = "5550155")
        assertEquals(blank.toString(), StandIns.backend.callLogs().last()["call_id"])

        val byNumber = add("", number = "5550111")
        // An id that matches no row falls back to the number, and the matched row takes the new
        // id.
        repository.markEnded("sip-1", "ended", customerNumber = "5550111")
        assertEquals(listOf("sip-1", "ended"), row(byNumber).let { listOf(it.sipCallId, it.callStatus) })

        val byId = add("sip-2", number = "5550122")
        val other = add("", number = "5550133")
        // A matching id wins over the number: only that row ends, and the row with the number
        // stays "calling".
        repository.markEnded("sip-2", "ended", customerNumber = "5550133")
        assertEquals(listOf("ended", "calling"), listOf(row(byId).callStatus, row(other).callStatus))

        add("", number = "5550144", startedAt = 1_000)
        val newest = add("", number = "5550144", startedAt = 2_000)
        // Of two rows with the same number, the one with the later startedAt is chosen.
        repository.markAnswered("sip-3", customerNumber = "5550144")
        assertEquals(listOf("sip-3", "answered"), row(newest).let { listOf(it.sipCallId, it.callStatus) })

        val uploads = StandIns.backend.callLogs().size
        // When neither the id nor the number matches, nothing is uploaded.
        repository.markEnded("none", "ended", customerNumber = "000")
        assertEquals(uploads, StandIns.backend.callLogs().size)
    }

    @Test
    fun syncSwitchedOffUploadsNothing() = io {
        val id = add("f")
        // With uploading off, the row is still marked ended.
        CallHistoryRepository(dao, CallSyncService(app, false, app.container.callApiService)).markEnded("f", "ended")
        assertEquals("ended", row(id).callStatus)
        assertTrue(StandIns.backend.callLogs().isEmpty())
    }

    @Test
    fun syncPayloadDuplicatesKeysLeavesOutNullsAndAlwaysSendsACost() {
        // Writes each part's body into an okio Buffer and reads it back as UTF-8, so values
        // compare as text.
        fun CallSyncPayload.fields() = toMultipartFields().mapValues { Buffer().also(it.value::writeTo).readUtf8() }
        val bare = CallSyncPayload("c1", "outgoing", "ended", "5550100", "1001", null, "wifi", 1_000)
        val base = mapOf(
            "call_id" to "c1", "sip_call_id" to "c1", "call_type" to "outgoing", "call_status" to "ended",
            "phone_number" to "5550100", "customer_number" to "5550100", "sip_username" to "1001",
            "network_type" to "wifi", "started_at" to "1000", "duration_seconds" to "0", "cost_amount" to "0.0",
        )
        // Null fields are left out, the call id is sent twice and the number twice, and
        // duration_seconds and cost_amount appear with zero values.
        assertEquals(base, bare.fields())
        val full = bare.copy(
            agentId = 7, durationSeconds = 90, ratePerMinute = 2.0, costAmount = 3.0, answeredAt = 2_000,
            endedAt = 92_000, deviceInfo = "phone", createdAt = 1_000, updatedAt = 92_000,
        )
        val added = mapOf(
            "agent_id" to "7", "duration_seconds" to "90", "rate_per_minute" to "2.0", "cost_amount" to "3.0",
            "answered_at" to "2000", "ended_at" to "92000", "device_info" to "phone", "created_at" to "1000",
            "updated_at" to "92000",
        )
        // Each field set adds one key, and the set duration and cost replace the zeros.
        assertEquals(base + added, full.fields())

        val file = File(app.filesDir, "call.wav")
        val withFile = bare.copy(audioFilePath = file.path)
        // No path, a path to a missing file, and an empty file all give no audio part.
        assertNull(bare.toAudioPart())
        assertNull(withFile.toAudioPart())
        file.writeBytes(ByteArray(0))
        assertNull(withFile.toAudioPart())
        file.writeBytes(byteArrayOf(1, 2, 3))
        // With three bytes and a type set, the part is named "audio", carries the file's name,
        // takes audioMimeType and has length 3.
        val wav = withFile.copy(audioMimeType = "audio/wav").toAudioPart()!!
        assertEquals("form-data; name=\"audio\"; filename=\"call.wav\"", wav.headers!!["Content-Disposition"])
        assertEquals(listOf("audio/wav", "3"), listOf(wav.body.contentType().toString(), wav.body.contentLength().toString()))
        // Without audioMimeType the part's type is audio/mp4.
        assertEquals("audio/mp4", withFile.toAudioPart()!!.body.contentType().toString())
    }

    @Test
    fun recordingFilesFollowTheCallIdAndGoWhenNothingWasRecorded() {
        // prepareRecordingParams takes a Core, so a real linphone Core is built for the app.
        val core = Factory.instance().createCore(null, null, app)
        val manager = CallRecordingManager(app)
        fun prepare(callId: String) =
            File(manager.prepareRecordingParams(core, null, callId, "1001", "+1 555 0100")!!.recordFile)
        val first = prepare("Call-A")
        assertEquals(File(app.filesDir, "recordings"), first.parentFile)
        // The name ends with the username, the number with "+" dropped and spaces as "_", and the
        // lowercased call id: "_1001_1_555_0100_call-a.wav".
        assertTrue(first.name.endsWith("_1001_1_555_0100_call-a.wav"))
        manager.bindCallId("real-a")
        manager.bindCallId("")
        // After "real-a" is bound, a blank bind does not undo it, and preparing for "real-a"
        // reuses the same file.
        assertEquals(first, prepare("real-a"))
        first.writeText("never started")
        val second = prepare("Call-B")
        // Preparing the next call deletes the earlier file, whose recording never started.
        assertFalse(first.exists())
        second.writeText("never started")
        // Stopping with no recording started returns an empty RecordingResult and deletes the
        // prepared file.
        assertEquals(CallRecordingManager.RecordingResult(), manager.stopRecording())
        assertFalse(second.exists())
    }
}
