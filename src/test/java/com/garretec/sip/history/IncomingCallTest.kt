/*
 * Covers incoming calls from two sides: what the app reports to Android telecom, seen through
 * Robolectric's telecom shadow, and the swipe controls of IncomingCallActivity in normal and demo
 * mode. Each test signs in and rings through the helpers in CallHistoryJourneyTest, then drives
 * the connection or the activity. Results are read from SipManager's call status and
 * StandIns.sipServer's log. until idles the main looper on every poll, so work posted there runs
 * while Compose waits.
 */
package com.garretec.sip.history

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.telecom.TelecomManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garretec.sip.SipApplication
import com.garretec.sip.sip.ActiveCallStatus
import com.garretec.sip.telecom.SipConnectionService
import com.garretec.sip.testing.StandInRunner
import com.garretec.sip.testing.StandIns
import com.garretec.sip.ui.incoming.IncomingCallActivity
import com.garretec.sip.waitFor
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Incoming calls: telecom's part and IncomingCallActivity's swipes. */
@RunWith(StandInRunner::class)
class IncomingCallTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<SipApplication>()
    /**
     * A getter, so each read sees the current call status.
     */
    private val status get() = app.container.sipManager.activeCallState.value.status

    /**
     * The demo_mode extra opens the screen with a "Test caller" that no SIP call stands behind.
     */
    private fun open(demo: Boolean = false) = ActivityScenario.launch<IncomingCallActivity>(
        Intent(app, IncomingCallActivity::class.java).putExtra("demo_mode", demo),
    )

    /** Compose's wait runs frames; the app's flows and the SIP stand-in's callbacks need the main looper idled too. */
    private fun until(condition: () -> Boolean) =
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle().let { condition() } }

    /** Once [caller] shows, drags the control's thumb [dx] pixels and waits for the screen to finish. */
    private fun swipeAway(scenario: ActivityScenario<IncomingCallActivity>, caller: String, label: String, dx: Float) {
        until { compose.onAllNodesWithText(caller).fetchSemanticsNodes().isNotEmpty() }
        // waitForIdle lets layout settle before the swipe.
        compose.waitForIdle()
        lateinit var activity: IncomingCallActivity
        // onActivity hands over the instance so isFinishing can be polled after the swipe.
        scenario.onActivity { activity = it }
        // Drags from the control's centre by dx pixels over 400 ms.
        compose.onNodeWithContentDescription(label).performTouchInput { swipe(center, center + Offset(dx, 0f), 400L) }
        until { activity.isFinishing }
    }

    @Test
    fun telecomIsToldOfTheCallAndItsConnectionAnswersAndRejects() {
        app.signInAgent()
        app.ring("5550123")
        val telecom = shadowOf(app.getSystemService(TelecomManager::class.java))
        // lastIncomingCall holds the incoming call the app registered with telecom.
        val record = telecom.lastIncomingCall
        // The call goes through a phone account owned by SipConnectionService.
        assertEquals(ComponentName(app, SipConnectionService::class.java), record.phoneAccount.componentName)
        val address = record.extras.getParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, Uri::class.java)
        // schemeSpecificPart drops the address's scheme, leaving the caller's number.
        assertEquals("5550123", address?.schemeSpecificPart)
        // allowIncomingCall makes the shadow create the Connection, as the system would on
        // accepting the call.
        val connection = telecom.allowIncomingCall(record)!!
        // Answering the Connection connects the SIP call; disconnecting it ends the call.
        connection.onAnswer()
        waitFor { status == ActiveCallStatus.CONNECTED }
        connection.onDisconnect()
        waitFor { status == ActiveCallStatus.ENDED }
        app.ring("5550124")
        telecom.allowIncomingCall(telecom.lastIncomingCall)!!.onReject()
        // Rejecting through the Connection must reach the server, which logs "603 1001".
        waitFor { "603 1001" in StandIns.sipServer.log() }
    }

    @Test
    fun swipesAnswerOrRejectAndDemoModeOnlyDismisses() {
        app.signInAgent()
        app.ring("5550123")
        // use closes each scenario after its swipe.
        open().use { swipeAway(it, "5550123", "Swipe right to answer", 2_000f) }
        // The call is already connected once the screen has finished.
        assertEquals(ActiveCallStatus.CONNECTED, status)
        app.container.sipManager.hangup()
        app.ring("5550124")
        open().use { swipeAway(it, "5550124", "Swipe left to reject", -2_000f) }
        waitFor { "603 1001" in StandIns.sipServer.log() }
        // A snapshot of the status and the whole server log; demo swipes must change neither.
        val before = status to StandIns.sipServer.log()
        for ((label, dx) in listOf("Swipe right to answer" to 2_000f, "Swipe left to reject" to -2_000f)) {
            open(demo = true).use { swipeAway(it, "Test caller", label, dx) }
        }
        assertEquals(before, status to StandIns.sipServer.log())
    }
}
