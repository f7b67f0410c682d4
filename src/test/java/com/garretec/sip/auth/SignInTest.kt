/*
 * Drives the login screen of MainActivity through Compose test calls against StandIns.backend:
 * sign-in by email or phone, the disabled button and error texts, a saved session restored or
 * dropped at the next start, and sign-out. Every test opens the activity through start, which
 * first closes any activity already open. start(again = true) reruns SipApplication.onCreate, so
 * the app reads its saved session as a new process would. Login and profile loads finish
 * asynchronously, so the helpers wait up to 15 s for a text before they act on it. Session state
 * is read directly from app.container.sessionStorage.
 */
package com.garretec.sip.auth

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garretec.sip.MainActivity
import com.garretec.sip.SipApplication
import com.garretec.sip.testing.StandInRunner
import com.garretec.sip.testing.StandIns
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@RunWith(StandInRunner::class)
class SignInTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<SipApplication>()
    /**
     * The scenario now open, or null before the first start; it is closed before each relaunch and
     * after each test, so a test has at most one MainActivity open.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    /** Opens the app; [again] first runs the Application's start once more, as a new process would. */
    private fun start(again: Boolean = false) {
        scenario?.close()
        if (again) app.onCreate()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After
    fun close() {
        scenario?.close()
    }

    /**
     * fetchSemanticsNodes returns without asserting, so this can be polled inside waitUntil or
     * negated with assertFalse, where onNodeWithText would throw.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * waitUntil throws once 15 s pass without the text, which fails the test.
     */
    private fun waitShows(text: String) = compose.waitUntil(15_000) { shows(text) }

    private fun signIn(identifier: String, password: String) {
        // Waiting for the button's text first means the login screen is composed before the fields
        // are looked up.
        waitShows("Sign in")
        compose.onNodeWithText("Identifier").performTextInput(identifier)
        compose.onNodeWithText("Password").performTextInput(password)
        compose.onNodeWithText("Sign in").performClick()
    }

    private fun openSettings() {
        waitShows("Settings")
        compose.onNodeWithText("Settings").performClick()
    }

    private fun signOut() {
        openSettings()
        // performScrollTo reaches Sign out even when it sits below the visible part of the
        // settings screen; waiting for "Sign in" confirms the app is back on login.
        compose.onNodeWithText("Sign out").performScrollTo().performClick()
        waitShows("Sign in")
    }

    @Test
    fun signInByEmailOrPhoneOpensHomeWithTheAgentsAccount() {
        start()
        // Both accounts sign in one after the other in the same run, so signing out must fully
        // clear the first account before the second logs in; both show the same balance and rate
        // texts.
        for ((identifier, password, name) in listOf(
            Triple("amina@example.com", "secret1", "Amina Rahman"),
            Triple("01710000002", "secret2", "Bilal Hossain"),
        )) {
            signIn(identifier, password)
            openSettings()
            waitShows(name)
            compose.onNodeWithText("Tk 500.00").assertExists()
            compose.onNodeWithText("Tk 2.00/min").assertExists()
            signOut()
        }
    }

    @Test
    fun signInNeedsBothFieldsAndShowsWhyItFailed() {
        start()
        waitShows("Sign in")
        // The button stays disabled with both fields empty and again with only the identifier
        // filled.
        compose.onNodeWithText("Sign in").assertIsNotEnabled()
        compose.onNodeWithText("Identifier").performTextInput("amina@example.com")
        compose.onNodeWithText("Sign in").assertIsNotEnabled()
        compose.onNodeWithText("Password").performTextInput("wrong")
        compose.onNodeWithText("Sign in").performClick()
        waitShows("These credentials do not match our records.")
        // "Login" still showing means the rejected attempt kept the user on the login screen.
        compose.onNodeWithText("Login").assertExists()

        // With the backend paused, the same click fails before any answer arrives, and the error
        // text changes to the network message.
        StandIns.backend.pause()
        compose.onNodeWithText("Sign in").performClick()
        waitShows("Network disconnected. Please check your internet connection.")
    }

    @Test
    fun savedSessionIsRestoredAtTheNextStartUntilTheTokenIsRevoked() {
        start()
        signIn("dev@example.com", "secret4")
        waitShows("Settings")
        // Settings showing without "Sign in" after a rerun of onCreate means the saved session was
        // used and no login was asked for.
        start(again = true)
        waitShows("Settings")
        assertFalse(shows("Sign in"))

        // A stale name in the saved session shows that the next start fetches the profile again.
        val storage = app.container.sessionStorage
        // Only the user's name is changed in the saved session; the token stays, so the restart
        // still restores the session.
        storage.saveSession(storage.readSession().let { it.copy(user = it.user?.copy(name = "Stale")) })
        start(again = true)
        openSettings()
        waitShows("Dev Malik")

        // Once revoked, the saved token is refused at the next start: the app goes back to login,
        // shows the expiry toast and clears the stored token.
        StandIns.backend.revokeTokens()
        start(again = true)
        waitShows("Sign in")
        // waitForIdle lets the pending main-thread work, the toast included, run before the latest
        // toast is read.
        compose.waitForIdle()
        assertEquals("Your session has expired. Please log in again.", ShadowToast.getTextOfLatestToast())
        assertNull(app.container.sessionStorage.readSession().token)
    }

    @Test
    fun signOutClearsTheSessionAndTheNextStartShowsLogin() {
        start()
        signIn("dev@example.com", "secret4")
        signOut()
        // The token is already gone right after sign-out, before any restart.
        assertNull(app.container.sessionStorage.readSession().token)
        start(again = true)
        waitShows("Sign in")
    }
}
