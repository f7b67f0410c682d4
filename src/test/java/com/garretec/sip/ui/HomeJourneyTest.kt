package com.garretec.sip.ui

import android.Manifest
import android.content.ClipboardManager
import android.content.pm.PackageManager
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.Settings
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.click
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garretec.sip.MainActivity
import com.garretec.sip.SipApplication
import com.garretec.sip.formatHistoryDay
import com.garretec.sip.history.CallHistoryEntity
import com.garretec.sip.testing.StandInRunner
import com.garretec.sip.ui.incoming.IncomingCallActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.BaseCursor

@RunWith(StandInRunner::class)
@Config(qualifiers = "w411dp-h960dp")
class HomeJourneyTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<SipApplication>()

    /** Phone rows in the app's projection order: name, number, type, label. */
    private class PhoneRows(private val rows: List<Array<Any>>) : BaseCursor() {
        // The cursor starts before the first row, so the first moveToNext lands on row 0 and
        // returns false once past the last; close rewinds it so a later read starts over.
        private var row = -1
        override fun moveToNext() = ++row < rows.size
        override fun getString(column: Int) = rows[row][column].toString()
        // The type column holds Phone.TYPE_ constants as Int; any other value in that column
        // throws here.
        override fun getInt(column: Int) = rows[row][column] as Int
        override fun close() {
            row = -1
        }
    }

    /**
     * A check that does not wait: true when at least one node's text equals the given text
     * exactly.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitShows(text: String) = compose.waitUntil(15_000) { shows(text) }
    /**
     * Only a node with the Tab role counts, so a heading or label with the same word is not
     * clicked.
     */
    private fun tab(name: String) =
        compose.onNode(hasText(name) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
    private fun key(digit: String) = compose.onNode(hasText(digit) and hasClickAction()).performClick()
    private fun callButton() = compose.onNode(hasText("Call") and hasClickAction())
    private fun top(text: String) = compose.onNodeWithText(text).getUnclippedBoundsInRoot().top

    /**
     * The defaults sign in an agent whose account registers; status is the text that marks the end
     * of sign-in, such as No SIP account assigned for an agent without one.
     */
    private fun signIn(identifier: String = "amina@example.com", password: String = "secret1", status: String = "Registered") {
        waitShows("Sign in")
        compose.onNodeWithText("Identifier").performTextInput(identifier)
        compose.onNodeWithText("Password").performTextInput(password)
        compose.onNodeWithText("Sign in").performClick()
        waitShows(status)
    }

    /** Answers the activity's latest permission request with [granted], one flag per permission. */
    private fun answerPermissions(vararg granted: Boolean): List<String> {
        // Flags pair with the requested permissions by position; the permissions are returned so
        // tests can check what was asked.
        val request = shadowOf(compose.activity).lastRequestedPermission
        compose.activity.onRequestPermissionsResult(
            request.requestCode,
            request.requestedPermissions,
            granted.map { if (it) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }.toIntArray(),
        )
        return request.requestedPermissions.toList()
    }

    private fun setContacts(vararg rows: Array<Any>) {
        // The fake cursor answers queries on Phone.CONTENT_URI, and the permission is granted so
        // the app may read it.
        shadowOf(app.contentResolver).setCursor(Phone.CONTENT_URI, PhoneRows(rows.toList()))
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
    }

    @Test
    fun startShowsLoginWithoutSessionAndSplashThenHomeWithSavedSession() {
        waitShows("Sign in")
        // The first start asks for the microphone and notifications together; refusing only the
        // microphone brings up its warning.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS), answerPermissions(false, true))
        waitShows("Microphone permission is required for calling.")
        signIn()

        // The next start, with frames held: its first screen is the splash.
        compose.activityRule.scenario.close()
        // With the clock stopped no frames advance, so the new activity is caught on its first
        // screen, the splash titled SIP Phone; restarting the clock lets the saved session lead to
        // the registered home.
        compose.mainClock.autoAdvance = false
        ActivityScenario.launch(MainActivity::class.java).use {
            assertTrue(shows("SIP Phone"))
            compose.mainClock.autoAdvance = true
            waitShows("Registered")
            assertFalse(shows("Sign in") || shows("SIP Phone"))
        }
    }

    /**
     * Native graphics measure text for real, which the cursor rectangle used for the tap below
     * depends on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun dialerKeysCursorBackspaceCopyPasteAndCallButton() {
        signIn("dev@example.com", "secret4", status = "No SIP account assigned")
        callButton().assertIsNotEnabled()
        listOf("5", "5", "5", "0", "1").forEach(::key)
        waitShows("55501")
        // Not registered: the call button stays off even with a number.
        callButton().assertIsNotEnabled()

        val layouts = mutableListOf<TextLayoutResult>()
        // The text layout action fills the list with the field's layout; the left edge of cursor
        // position 2 lies between 55 and 501, so a tap there puts the cursor after the second
        // digit and 9 makes 559501.
        compose.onNodeWithText("55501").fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        val between2And3 = layouts.single().getCursorRect(2).left
        compose.onNodeWithText("55501").performTouchInput { click(Offset(between2And3, centerY)) }
        key("9")
        waitShows("559501")
        // Backspace removes the character before the cursor, the 9, and leaves the cursor after
        // 55.
        compose.onNodeWithContentDescription("Backspace").performClick()
        waitShows("55501")

        // A long press brings up the text actions; Copy puts the whole number on the system
        // clipboard.
        compose.onNodeWithText("55501").performTouchInput { longClick() }
        compose.onNodeWithText("Copy").performClick()
        assertEquals("55501", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        // The cursor is still after "55", so the paste goes there.
        compose.onNodeWithText("55501").performTouchInput { longClick() }
        compose.onNodeWithText("Paste").performClick()
        waitShows("5555501501")
    }

    @Test
    fun historyTabListsNewestFirstUnderDayHeadersSearchesAndDials() {
        setContacts(arrayOf("Bilal Hossain", "+880 1710-000002", Phone.TYPE_MOBILE, ""))
        signIn()
        val now = System.currentTimeMillis()
        val yesterday = now - 86_400_000L
        val dao = app.container.database.callHistoryDao()
        runBlocking {
            // Yesterday's number is the contact's number without country code or spacing, so that
            // row shows the name Bilal Hossain; the other two calls are today, one minute apart.
            for ((number, at) in listOf("01710000002" to yesterday, "5550100" to now - 60_000, "5550111" to now)) {
                dao.insert(
                    CallHistoryEntity(
                        sipCallId = number, customerNumber = number, callType = "outgoing", callStatus = "ended",
                        startedAt = at, createdAt = at, duration = 90, ratePerMinute = 2.0, costAmount = 3.0,
                    ),
                )
            }
        }
        tab("History")
        waitShows("5550111")
        // Top edges taken in this order must already be sorted: today's header, the newest call,
        // the older one, then yesterday's header and its call.
        val order = listOf(formatHistoryDay(now), "5550111", "5550100", formatHistoryDay(yesterday), "Bilal Hossain").map(::top)
        assertEquals(order.sorted(), order)
        assertTrue(shows("Outgoing • Ended"))

        // The search field is the only node that accepts text; bilal matches through the contact
        // name, so both unnamed rows drop out.
        compose.onNode(hasSetTextAction()).performTextInput("bilal")
        compose.waitUntil { !shows("5550111") }
        assertFalse(shows("5550100"))
        compose.onNodeWithText("Bilal Hossain").performClick()
        // Tapping the entry switches to the dialer with the stored number filled in, not the name;
        // the call button is on because the agent is registered.
        compose.waitUntil { shows("Call") && !shows("Bilal Hossain") }
        compose.onNodeWithText("01710000002").assertExists()
        callButton().assertIsEnabled()
    }

    @Test
    fun contactsAskForPermissionThenListByNameAndDial() {
        signIn()
        tab("Contacts")
        compose.onNode(hasText("Allow contacts") and hasClickAction()).performClick()
        assertEquals(listOf(Manifest.permission.READ_CONTACTS), answerPermissions(false))
        waitShows("Contacts permission is needed to show your address book.")

        setContacts(
            arrayOf("Zara Ahmed", "5550199", Phone.TYPE_WORK, ""),
            arrayOf("Bilal Hossain", "01710000002", Phone.TYPE_MOBILE, ""),
        )
        // Back from the permission dialog: paused, then resumed.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.waitForIdle()
        // The rows are expected only after this resume, since the permission was granted while the
        // screen showed its refusal.
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitShows("Zara Ahmed")
        // Contacts are listed by name, so Bilal sits above Zara though added second, and TYPE_WORK
        // shows as Work.
        assertTrue(top("Bilal Hossain") < top("Zara Ahmed"))
        assertTrue(shows("Work"))
        compose.onNodeWithContentDescription("Dial Zara Ahmed").performClick()
        waitShows("5550199")
        callButton().assertIsEnabled()
    }

    @Test
    fun settingsShortcutsStartTheirScreensAndSignOutReturnsToLogin() {
        signIn()
        tab("Settings")
        waitShows("1001")
        val started = shadowOf(app)
        // Drains activities started before this point, so each check below reads the one its own
        // click started.
        while (started.nextStartedActivity != null) Unit
        // Each shortcut must start an activity with its own Settings action; the label is the
        // assertion message, so a failure names the shortcut.
        for ((label, action) in listOf(
            "Full-screen call alerts" to Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
            "Notification settings" to Settings.ACTION_APP_NOTIFICATION_SETTINGS,
            "Default dialer" to Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS,
            "App settings" to Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        )) {
            compose.onNodeWithText(label).performScrollTo().performClick()
            assertEquals(label, action, started.nextStartedActivity.action)
        }
        compose.onNodeWithText("Incoming call demo").performScrollTo().performClick()
        val demo = started.nextStartedActivity
        assertEquals(IncomingCallActivity::class.java.name, demo.component!!.className)
        // The demo entry starts IncomingCallActivity directly with demo_mode set, with no call
        // behind it.
        assertTrue(demo.getBooleanExtra("demo_mode", false))

        compose.onNodeWithText("Sign out").performScrollTo().performClick()
        waitShows("Sign in")
    }
}
