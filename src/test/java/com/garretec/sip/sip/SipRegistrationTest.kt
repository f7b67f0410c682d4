package com.garretec.sip.sip

import android.Manifest
import android.net.ConnectivityManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.garretec.sip.SipApplication
import com.garretec.sip.onMain
import com.garretec.sip.testing.StandInRunner
import com.garretec.sip.testing.StandIns
import com.garretec.sip.waitFor
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.TransportType
import org.robolectric.Shadows.shadowOf

/** Signs in through the container as the login screen does: login, then the session's SIP accounts. */
internal fun SipApplication.signInAs(email: String, password: String) {
    shadowOf(this).grantPermissions(Manifest.permission.RECORD_AUDIO)
    onMain {
        // getOrThrow turns a failed login into an exception here, so a wrong agent fails the test
        // at sign-in rather than later in a wait on the status.
        val login = container.authRepository.login(email, password).getOrThrow()
        container.sipRepository.syncCurrentSession(login.session)
    }
}

internal fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

/**
 * Counts every logged REGISTER for the user, so a request that is challenged and then resent with
 * credentials counts as 2.
 */
internal fun registers(user: String) = StandIns.sipServer.log().count { it == "REGISTER $user" }

/** SIP registration from sign-in, and SipManager's registration rules. */
@RunWith(StandInRunner::class)
class SipRegistrationTest {
    private val app = ApplicationProvider.getApplicationContext<SipApplication>()
    /**
     * Getters, not stored values: each read goes to the container's current SipManager and the
     * latest registration state.
     */
    private val sip get() = app.container.sipManager
    private val state get() = sip.registrationState.value
    private val server = StandIns.sipServer

    private fun signIn(email: String, password: String, status: SipRegistrationStatus) {
        app.signInAs(email, password)
        waitFor { state.status == status }
    }

    @Test
    fun theAgentsAccountRegistersAndInactiveOrMissingAccountsSayWhy() {
        signIn("amina@example.com", "secret1", SipRegistrationStatus.REGISTERED)
        assertEquals("Registered", state.message)
        assertTrue(server.isRegistered("1001"))
        // The same app signs in as other agents in turn: an inactive account gets its own status
        // and is never sent to the server, and an agent with no account gets its own message.
        signIn("chitra@example.com", "secret3", SipRegistrationStatus.SIP_INACTIVE)
        assertEquals(0, registers("3001"))
        signIn("dev@example.com", "secret4", SipRegistrationStatus.NO_SIP_ASSIGNED)
        assertEquals("No SIP account assigned", state.message)
    }

    @Test
    fun aWrongPasswordFailsWithTheServersReasonAndIsNotRetriedWhileAnOutageIs() {
        server.setPassword("1001", "changed")
        signIn("amina@example.com", "secret1", SipRegistrationStatus.FAILED)
        assertEquals("Forbidden", state.message)
        // A failure by authentication is not retried: one challenged REGISTER, nothing more.
        idleFor(30)
        // idleFor only moves the main looper's clock; the short real sleep also lets real time
        // pass, so a retry timed either way would show in the count.
        Thread.sleep(300)
        assertEquals(2, registers("1001"))

        server.setPassword("1001", "pw1001")
        server.setUnavailable("1001", true)
        // The failed registration is not retried, so a new attempt is started here; the Service
        // unavailable failure that follows is retried, as the wait after the outage ends shows.
        onMain { app.container.sipRepository.reloadProfileAndRegister() }
        waitFor { state.message == "Service unavailable" }
        server.setUnavailable("1001", false)
        idleFor(5)
        waitFor { state.status == SipRegistrationStatus.REGISTERED }
    }

    @Test
    fun withTwoAccountsTheSecondRegistersWhenTheFirstFails() {
        server.setUnavailable("2001", true)
        signIn("bilal@example.com", "secret2", SipRegistrationStatus.REGISTERED)
        assertEquals(listOf(false, true), listOf("2001", "2002").map(server::isRegistered))

        // Bad credentials on the first account move on to the second as well.
        onMain { sip.unregister(true) }
        // Waits until the server drops 2002, so the second round starts with nothing registered
        // and tests a wrong password on 2001 alone.
        waitFor { !server.isRegistered("2002") }
        server.setUnavailable("2001", false)
        server.setPassword("2001", "changed")
        signIn("bilal@example.com", "secret2", SipRegistrationStatus.REGISTERED)
        assertEquals(listOf(false, true), listOf("2001", "2002").map(server::isRegistered))
    }

    @Test
    fun offlineShowsNetworkDisconnectedAndBackOnlineRegistersAgain() {
        signIn("amina@example.com", "secret1", SipRegistrationStatus.REGISTERED)
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val network = connectivity.activeNetwork!!
        val info = connectivity.activeNetworkInfo
        val shadow = shadowOf(connectivity)
        shadow.setActiveNetworkInfo(null)
        shadow.networkCallbacks.forEach { it.onLost(network) }
        waitFor { state.status == SipRegistrationStatus.NETWORK_DISCONNECTED }
        assertEquals("Network disconnected", state.message)

        shadow.setActiveNetworkInfo(info)
        shadow.networkCallbacks.forEach { it.onAvailable(network) }
        idleFor(5)
        // The first sign-in left 2 REGISTERs for 1001, so a count above 2 shows a fresh
        // registration after the network came back.
        waitFor { state.status == SipRegistrationStatus.REGISTERED && registers("1001") > 2 }
    }

    @Test
    fun inactiveStatusesAreNeverRegisteredAndTransportsMapByName() {
        app.signInAs("dev@example.com", "secret4")
        val account = SipAccountConfig("1001", "pw1001", server.address(), sipDomain = "sip.example")
        // Case and padding are ignored, and 0 and false count as inactive; the status is the
        // assertion message, so a failure names the value.
        for (status in listOf("suspended", " Blocked ", "0", "INACTIVE", "false", "disabled", "deleted")) {
            onMain { sip.register(account.copy(status = status), 4, "Dev") }
            assertEquals(status, SipRegistrationStatus.SIP_INACTIVE, state.status)
        }
        assertEquals(0, registers("1001"))
        onMain { sip.register(account.copy(status = "pending"), 4, "Dev") }
        waitFor { state.status == SipRegistrationStatus.REGISTERED }

        // toTransportType is private, so it is reached by reflection; names match without regard
        // to case, and an unknown one, ws here, falls back to Udp.
        val transportOf = SipManager::class.java.getDeclaredMethod("toTransportType", String::class.java)
            .apply { isAccessible = true }
        assertEquals(
            listOf(TransportType.Tcp, TransportType.Tls, TransportType.Dtls, TransportType.Udp, TransportType.Udp),
            listOf("tcp", "TLS", "Dtls", "udp", "ws").map { transportOf.invoke(sip, it) },
        )
    }
}
