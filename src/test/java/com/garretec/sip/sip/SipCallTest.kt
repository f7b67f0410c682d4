/*
 * Tests call handling in SipManager and SipForegroundService against StandIns.sipServer. It covers
 * a dialled call's life and controls, incoming calls answered or rejected from the service's
 * notification, the service's registration notification and stop actions, moving to the next
 * account after three short calls, and a failure that comes while a database write is held.
 * Private fields ringtonePlayer and core are read by reflection. Robolectric only records services
 * the app starts, so deliver and tap pass those intents to a ServiceController by hand. Tests that
 * make calls end with settle, so uploads and their toasts finish within the test.
 */
package com.garretec.sip.sip

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.garretec.sip.SipApplication
import com.garretec.sip.history.ring
import com.garretec.sip.history.signInAgent
import com.garretec.sip.onMain
import com.garretec.sip.testing.StandInRunner
import com.garretec.sip.testing.StandIns
import com.garretec.sip.ui.MainViewModel
import com.garretec.sip.waitFor
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.Core
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Calls in progress, incoming calls' signalling and service side, the foreground service, and SipManager's call rules. */
@RunWith(StandInRunner::class)
class SipCallTest {
    private val app = ApplicationProvider.getApplicationContext<SipApplication>()
    private val sip get() = app.container.sipManager
    private val call get() = sip.activeCallState.value
    private val server = StandIns.sipServer
    /**
     * statusText reads notification 1001 for the registration text, and tap reads notification
     * 1002 for the incoming call's actions.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val audio get() = app.getSystemService(AudioManager::class.java)!!

    init {
        // The ringtone the service plays, as Robolectric's media player knows it.
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI),
            ShadowMediaPlayer.MediaInfo(60_000, 0),
        )
    }

    private fun waitStatus(status: ActiveCallStatus) = waitFor { call.status == status }
    private fun logged(line: String) = waitFor { line in server.log() }
    private fun dial(number: String) = assertNull(onMain { sip.makeCall(number) })

    /** Waits for the uploads of [calls] ended calls, so that their toasts come in this test and not the next. */
    private fun settle(calls: Int) {
        waitFor { StandIns.backend.callLogs().size == calls }
        // A 300 ms pause after the last upload arrives leaves time for the work that follows it to
        // be posted.
        Thread.sleep(300)
        idleFor(0)
    }

    private fun startService(intent: Intent? = null) =
        Robolectric.buildService(SipForegroundService::class.java, intent).create().startCommand(0, 1)

    private fun ringtone(service: SipForegroundService) = SipForegroundService::class.java
        .getDeclaredField("ringtonePlayer").apply { isAccessible = true }.get(service) as MediaPlayer?

    private fun coreCall() = (SipManager::class.java.getDeclaredField("core").apply { isAccessible = true }.get(sip) as Core).currentCall

    private fun statusText() = notifications.getNotification(1001)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    /** Delivers the intent that [send] starts the service with, as the system would. */
    private fun deliver(service: ServiceController<SipForegroundService>, send: () -> Unit) {
        // nextStartedService removes each recorded intent, so draining them first means the one
        // read after send is the one send started.
        while (shadowOf(app).nextStartedService != null) Unit
        send()
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
    }

    /** Taps the incoming-call notification's action that starts the service with [action]. */
    private fun tap(service: ServiceController<SipForegroundService>, action: String) {
        waitFor { notifications.getNotification(1002) != null }
        // Takes the intent saved in each action's PendingIntent; single fails unless exactly one
        // has the action.
        val intents = notifications.getNotification(1002).actions.map { shadowOf(it.actionIntent).savedIntent }
        service.withIntent(intents.single { it.action == action }).startCommand(0, 3)
    }

    @Test
    fun aDialledCallRingsConnectsCountsAndItsControlsReachTheServer() {
        app.signInAgent()
        val viewModel = MainViewModel(app)
        viewModel.setDialInput("5550100")
        viewModel.makeCall()
        waitStatus(ActiveCallStatus.RINGING)
        waitStatus(ActiveCallStatus.CONNECTED)
        // The duration counts real time while connected, so 2.1 s of sleep should bring it to at
        // least 2.
        Thread.sleep(2_100)
        idleFor(1)
        assertTrue(call.durationSeconds >= 2)

        viewModel.toggleMute()
        // Muting shows both in the call state and on the AudioManager microphone.
        assertTrue(call.isMuted && audio.isMicrophoneMute)
        viewModel.toggleHold()
        waitStatus(ActiveCallStatus.HELD)
        // Hold and resume reach the server as re-INVITEs marked sendonly, then sendrecv.
        logged("INVITE 5550100 sendonly")
        viewModel.toggleHold()
        logged("INVITE 5550100 sendrecv")
        waitStatus(ActiveCallStatus.CONNECTED)
        // Resumed streams keep the call muted, in the state and in the call alike.
        Thread.sleep(300)
        idleFor(0)
        assertTrue(call.isMuted && coreCall().microphoneMuted)
        viewModel.toggleSpeaker()
        // The speaker state is set both in the call state and on the AudioManager.
        assertTrue(call.isSpeakerOn && audio.isSpeakerphoneOn)
        viewModel.hangup()
        waitStatus(ActiveCallStatus.ENDED)
        logged("BYE 5550100")

        dial("999999")
        waitStatus(ActiveCallStatus.RINGING)
        // Hanging up while the call rings sends CANCEL instead of BYE.
        viewModel.hangup()
        logged("CANCEL 999999")
        dial("486486")
        waitStatus(ActiveCallStatus.FAILED)
        // Three ended calls: the connected one, the cancelled one and the failed one.
        settle(3)
    }

    @Test
    fun anIncomingCallRingsInTheServiceWhoseNotificationAnswersOrRejects() {
        app.signInAgent()
        val service = startService()
        app.ring("5550123")
        // While the call is incoming the service plays the ringtone.
        waitFor { ringtone(service.get())?.isPlaying == true }
        tap(service, "answer_call")
        waitStatus(ActiveCallStatus.CONNECTED)
        logged("200 1001")
        // Answering releases the ringtone player and removes the incoming notification.
        assertNull(ringtone(service.get()))
        waitFor { notifications.getNotification(1002) == null }

        sip.hangup()
        app.ring("5550124")
        tap(service, "reject_call")
        logged("603 1001")
        settle(2)
    }

    @Test
    fun theServiceNotificationFollowsRegistrationAndItsStopActionsWork() {
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        // Logging in through the view model starts the service; the recorded start intent is then
        // used to build it.
        MainViewModel(app).login("amina@example.com", "secret1")
        waitFor { shadowOf(app).peekNextStartedService() != null }
        val service = startService(shadowOf(app).nextStartedService)
        // The status notification's text follows registration.
        waitFor { statusText() == "Registered" }

        app.ring("5550123")
        waitFor { ringtone(service.get())?.isPlaying == true }
        deliver(service) { SipForegroundService.stopRingtone(app) }
        assertNull(ringtone(service.get()))
        // The stop-ringtone intent silences the ring but leaves the call incoming.
        assertEquals(ActiveCallStatus.INCOMING, call.status)
        sip.rejectIncomingCall()
        settle(1)

        onMain { sip.unregister(false) }
        // After unregistering, the notification shows "Unregistered" and the server no longer
        // lists 1001.
        waitFor { statusText() == "Unregistered" && !server.isRegistered("1001") }
        deliver(service) { SipForegroundService.stop(app) }
        // The stop intent makes the service stop itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    /** Calls of 1 to 14 s that the far end ends: the third in a row moves on; one of 15 s or more restarts the count. */
    @Test
    fun threeShortCallsInARowMoveToTheNextAccountAndALongCallResetsTheCount() {
        app.signInAs("bilal@example.com", "secret2")
        waitFor { sip.registrationState.value.status == SipRegistrationStatus.REGISTERED }
        // Worked trace: 1 s counts 1, 15 s resets to 0, then 1, 1, 1 count 1, 2, 3; only the third
        // moves to 2002, so 2002 stays unregistered at the top of every pass.
        for (seconds in listOf(1L, 15L, 1L, 1L, 1L)) {
            assertFalse(server.isRegistered("2002"))
            dial("5550100")
            waitStatus(ActiveCallStatus.CONNECTED)
            // 100 ms past the whole seconds keeps each call clear of the 1 s and 15 s bounds.
            Thread.sleep(seconds * 1_000 + 100)
            server.hangUpFromFarEnd()
            waitStatus(ActiveCallStatus.ENDED)
        }
        waitFor { server.isRegistered("2002") && sip.registrationState.value.status == SipRegistrationStatus.REGISTERED }
        settle(5)
    }

    @Test
    fun aCallThatFailsWhileItsHistoryRowIsBeingWrittenStaysFailed() {
        app.signInAgent()
        // A transaction on another thread holds the history write back until the busy answer has
        // come; the end is still recorded on that row and uploaded.
        val held = CountDownLatch(1)
        val release = CountDownLatch(1)
        // The transaction holds the database on another thread; held.await ensures it has begun
        // before dialling.
        thread { app.container.database.runInTransaction { held.countDown(); release.await() } }
        held.await()
        // Main.immediate starts makeCall at once on the main thread, where its history write waits
        // on the held transaction.
        val dialled = CoroutineScope(Dispatchers.Main.immediate).async { sip.makeCall("486486") }
        try {
            waitStatus(ActiveCallStatus.FAILED)
            // The call is FAILED while makeCall is still waiting, so the failure came before the
            // row was written.
            assertFalse(dialled.isCompleted)
        } finally {
            // Releasing in finally lets the transaction thread end even when a wait fails.
            release.countDown()
        }
        waitFor { dialled.isCompleted }
        assertEquals(ActiveCallStatus.FAILED, call.status)
        settle(1)
        // That row still gets exactly one upload, as "failed".
        assertEquals(listOf("failed"), StandIns.backend.callLogs().map { it["call_status"].toString() })
    }

    @Test
    fun eachCallIsFinalisedOnceWhicheverSideEndsIt() {
        app.signInAgent()
        dial("5550100")
        waitStatus(ActiveCallStatus.CONNECTED)
        sip.hangup()
        app.ring("5550123")
        sip.rejectIncomingCall()
        dial("486486")
        waitStatus(ActiveCallStatus.FAILED)
        settle(3)
        // Every way of ending gives one upload; sorting makes the check independent of the order
        // in which uploads arrive.
        assertEquals(listOf("ended", "failed", "missed"), StandIns.backend.callLogs().map { it["call_status"].toString() }.sorted())
    }
}
