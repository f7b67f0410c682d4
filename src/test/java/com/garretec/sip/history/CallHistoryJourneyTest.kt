/*
 * Runs whole calls through the container's SipManager against StandIns.sipServer and
 * StandIns.backend, then checks the rows CallHistoryRepository keeps and the call log uploaded
 * after each call. signInAgent and ring are top-level extensions that other test classes reuse;
 * each returns only after polling the SipManager's state flows until the call is registered or
 * incoming. rows reads one snapshot of observeHistory on the IO dispatcher. The first test records
 * four calls that end in different ways and reads them back through a new AppContainer. The second
 * checks one upload per ended call, its recording, the balance reload after it, and the toasts
 * when an upload fails.
 */
package com.garretec.sip.history

import android.Manifest
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.garretec.sip.AppContainer
import com.garretec.sip.SipApplication
import com.garretec.sip.onMain
import com.garretec.sip.sip.ActiveCallStatus
import com.garretec.sip.sip.SipRegistrationStatus
import com.garretec.sip.testing.StandInRunner
import com.garretec.sip.testing.StandIns
import com.garretec.sip.ui.MainViewModel
import com.garretec.sip.waitFor
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Signs agent 1 in (account 1001, rate 2.0) through the container, as the login screen does. */
internal fun SipApplication.signInAgent() {
    shadowOf(this).grantPermissions(Manifest.permission.RECORD_AUDIO)
    // Login and session sync run on the main thread, as the login screen runs them; getOrThrow
    // fails the test when login fails.
    onMain {
        val login = container.authRepository.login("amina@example.com", "secret1").getOrThrow()
        container.sipRepository.syncCurrentSession(login.session)
    }
    // Callers may dial or be rung only after this returns, since it waits for REGISTERED.
    waitFor { container.sipManager.registrationState.value.status == SipRegistrationStatus.REGISTERED }
}

/** The SIP server rings account 1001 from [number]. */
internal fun SipApplication.ring(number: String) {
    StandIns.sipServer.ringAgent("1001", number)
    // Returns once the manager reports the call as INCOMING, ready to answer or reject.
    waitFor { container.sipManager.activeCallState.value.status == ActiveCallStatus.INCOMING }
}

/** Call history and call log upload through the container's SipManager, signed in as agent 1 (account 1001, rate 2.0). */
@RunWith(StandInRunner::class)
class CallHistoryJourneyTest {
    private val app = ApplicationProvider.getApplicationContext<SipApplication>()
    /**
     * Getters, so each read goes through app.container and the current call state at that moment.
     */
    private val sip get() = app.container.sipManager
    private val status get() = sip.activeCallState.value.status

    private fun rows(container: AppContainer = app.container) =
        runBlocking(Dispatchers.IO) { container.callHistoryRepository.observeHistory().first() }

    /**
     * End marks are written asynchronously, so tests wait for a count of rows with endedAt set
     * rather than reading at once.
     */
    private fun ended(count: Int) = waitFor { rows().count { it.endedAt != null } == count }

    private fun dialAndConnect(number: String) {
        // The test expects makeCall to return null for a call it places.
        assertNull(onMain { sip.makeCall(number) })
        waitFor { status == ActiveCallStatus.CONNECTED }
        // The time is taken once CONNECTED is seen, so waiting past 1.1 s from here gives the call
        // at least 1 s of duration.
        val connected = System.currentTimeMillis()
        // Over a second, with the answered mark written before the hang-up's end mark.
        waitFor { rows().first().callStatus == "answered" && System.currentTimeMillis() - connected > 1_100 }
    }

    @Test
    fun callsPlacedAndTakenAreRecordedAndSurviveANewContainer() {
        app.signInAgent()
        dialAndConnect("5550100")
        sip.hangup()
        ended(1)
        // The test expects this number to end without connecting; its row is recorded as "failed".
        assertNull(onMain { sip.makeCall("486486") })
        ended(2)
        app.ring("5550123")
        // Rejecting an incoming call records it as "missed".
        sip.rejectIncomingCall()
        ended(3)
        app.ring("5550124")
        assertNull(sip.answerIncomingCall())
        waitFor { status == ActiveCallStatus.CONNECTED }
        // The far end hangs up the answered call; its row ends as "ended".
        StandIns.sipServer.hangUpFromFarEnd()
        ended(4)

        val byNumber = rows().associateBy { it.customerNumber }
        val outgoing = byNumber.getValue("5550100")
        assertEquals(listOf("outgoing", "ended", "1001"), listOf(outgoing.callType, outgoing.callStatus, outgoing.sipUsername))
        assertTrue(outgoing.answeredAt != null && outgoing.duration >= 1)
        assertEquals(2.0, outgoing.ratePerMinute)
        // Cost is duration / 60 × rate; for a 2 s call at 2.0 that is 2 / 60 × 2.0 ≈ 0.0667.
        assertEquals(outgoing.duration / 60.0 * 2.0, outgoing.costAmount!!, 1e-9)
        assertEquals("failed", byNumber.getValue("486486").callStatus)
        val missed = byNumber.getValue("5550123")
        assertEquals(listOf("incoming", "missed"), listOf(missed.callType, missed.callStatus))
        val taken = byNumber.getValue("5550124")
        assertEquals(listOf("incoming", "ended"), listOf(taken.callType, taken.callStatus))
        // Incoming calls carry no rate and a cost of 0.0 rather than null.
        for (incoming in listOf(missed, taken)) {
            assertNull(incoming.ratePerMinute)
            assertEquals(0.0, incoming.costAmount!!, 0.0)
        }
        // Rows come newest first, in the reverse of the order the calls were made.
        assertEquals(listOf("5550124", "5550123", "486486", "5550100"), rows().map { it.customerNumber })

        val stored = rows()
        // After the database is closed, a new AppContainer reads the same rows, so they were
        // stored and not only held in memory.
        app.container.database.close()
        assertEquals(stored, rows(AppContainer(app)))
    }

    @Test
    fun anEndedCallIsUploadedOnceWithItsRecordingAndTheBalanceReloads() {
        app.signInAgent()
        // Built only so that its reaction to an ended call runs, including the profile reload
        // after the call.
        MainViewModel(app)
        dialAndConnect("5550100")
        sip.hangup()
        ended(1)
        waitFor { StandIns.backend.callLogs().isNotEmpty() }
        // The view model reloads the profile 2.5 s after the call, on the main looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val row = rows().single()
        // Worked case: a 2 s call at 2.0 costs about 0.0667, so the expected balance is 500 −
        // 0.0667 ≈ 499.9333.
        val balance = 500.0 - row.costAmount!!
        waitFor { app.container.authRepository.session.value.user?.currentBalance == balance }
        // The backend's stored balance drops by the same cost.
        assertEquals(balance, StandIns.backend.balanceOf("amina@example.com"), 1e-9)

        val log = StandIns.backend.callLogs().single()
        val expected = mapOf(
            "call_id" to row.sipCallId, "sip_call_id" to row.sipCallId, "call_type" to "outgoing",
            "call_status" to "ended", "customer_number" to "5550100", "sip_username" to "1001",
            "agent_id" to "1", "duration_seconds" to row.duration.toString(), "cost_amount" to row.costAmount.toString(),
        )
        // Only the listed keys are compared; call_id and sip_call_id both carry the row's
        // sipCallId.
        assertEquals(expected, log.filterKeys { it in expected })
        // The uploaded audio is byte for byte the recording file the row points to.
        assertArrayEquals(java.io.File(row.recordingFilePath!!).readBytes(), log["audio"] as ByteArray)
        assertEquals(java.io.File(row.recordingFilePath!!).name, log["audio_filename"])
        assertEquals("audio/wav", row.recordingMimeType)
        assertTrue(ShadowToast.showedToast("Call log synced: outgoing/ended 5550100"))

        // While the backend is paused the second upload fails, and the toast says so; the backend
        // still holds one log.
        StandIns.backend.pause()
        dialAndConnect("5550101")
        sip.hangup()
        waitFor { ShadowToast.getTextOfLatestToast().startsWith("Call log sync failed: ") }
        assertEquals(1, StandIns.backend.callLogs().size)

        StandIns.backend.resume()
        // With the tokens revoked, the upload is refused with 401 and the toast carries the
        // response body word for word.
        StandIns.backend.revokeTokens()
        dialAndConnect("5550102")
        sip.hangup()
        waitFor { ShadowToast.getTextOfLatestToast() == "Call log sync failed: HTTP 401: {\"message\":\"Unauthenticated.\"}" }
        assertEquals(1, StandIns.backend.callLogs().size)
    }
}
