/*
 * Builds the signed-in home screen: a registration status row, a call panel while a call is up,
 * and four bottom-bar tabs for dialer, contacts, history and settings. All data arrives in
 * MainViewModel.UiState and every user action leaves through a callback, while the selected tab,
 * the loaded contacts and the dialer's menu and cursor flags are local Compose state. Contacts
 * load only once READ_CONTACTS is granted, and they become a map from normalized number to name
 * that the history tab uses to show names. Tapping a number in contacts or history sets the dial
 * number and switches back to the dialer. The dialer shares three state holders with
 * DialerTapHandler, which opens the paste menu on long press and moves the cursor on tap.
 */
package com.garretec.sip

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Backspace
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.Contacts
import androidx.compose.material.icons.rounded.Dialpad
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import com.garretec.sip.history.CallHistoryEntity
import com.garretec.sip.sip.ActiveCallState
import com.garretec.sip.sip.ActiveCallStatus
import com.garretec.sip.sip.SipRegistrationStatus
import com.garretec.sip.ui.MainViewModel
import com.garretec.sip.ui.incoming.IncomingCallActivity
import com.garretec.sip.ui.insertAtCursor

/**
 * Twelve keys in keypad reading order; DialerTab splits them with chunked(3) into four rows of
 * three, so reordering this list moves keys on screen. Keys without letters (1, * and #) pass
 * null, and no subtitle line is drawn for them.
 */
private val dialKeys = listOf(
    DialKey("1"), DialKey("2", "ABC"), DialKey("3", "DEF"),
    DialKey("4", "GHI"), DialKey("5", "JKL"), DialKey("6", "MNO"),
    DialKey("7", "PQRS"), DialKey("8", "TUV"), DialKey("9", "WXYZ"),
    DialKey("*"), DialKey("0", "+"), DialKey("#"),
)

/**
 * Statuses for which the call panel is shown above the tabs; a call in any other status leaves the
 * panel hidden.
 */
private val callUpStatuses = setOf(
    ActiveCallStatus.CALLING,
    ActiveCallStatus.RINGING,
    ActiveCallStatus.INCOMING,
    ActiveCallStatus.CONNECTED,
    ActiveCallStatus.HELD,
)

/**
 * Shared by decline, hang up and sign out, so all three destructive buttons look alike.
 */
private val dangerRed = Color(0xFFC74646)

/**
 * Lays out the status row, the optional call panel and the selected tab. It picks the tab body
 * from selectedTab, and it forwards callbacks unchanged except for dialNumber, which also switches
 * tabs.
 */
@Composable
internal fun HomeScreen(
    state: MainViewModel.UiState,
    onLogout: () -> Unit,
    onCall: () -> Unit,
    onAnswer: () -> Unit,
    onDialInputChange: (TextFieldValue) -> Unit,
    onDecline: () -> Unit,
    onHangup: () -> Unit,
    onToggleHold: () -> Unit,
    onToggleMute: () -> Unit,
    onToggleSpeaker: () -> Unit,
    onRequestContactsPermission: () -> Unit,
    onRequestPhonePermission: () -> Unit,
    onOpenFullScreenIntentSettings: () -> Unit,
    onOpenNotificationSettings: () -> Unit,
    onOpenDefaultDialerSettings: () -> Unit,
    onOpenAppDetailsSettings: () -> Unit,
    onAppendDigit: (String) -> Unit,
    onBackspace: () -> Unit,
    onRefreshProfile: () -> Unit,
    onSetDialNumber: (String) -> Unit,
) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // Either dimension alone makes the screen compact, because both tests are strict: 320x700 and
    // 400x600 are compact, while exactly 360x640 is not.
    val compactScreen = configuration.screenWidthDp < 360 || configuration.screenHeightDp < 640
    // rememberSaveable keeps the chosen tab across rotation, and the saved value is the enum
    // itself.
    var selectedTab by rememberSaveable { mutableStateOf(HomeTab.DIALER) }
    // Read so that coming back from the permission dialog recomposes and checks again.
    LocalLifecycleOwner.current.lifecycle.currentStateAsState().value
    // The permission is checked again on every recomposition instead of being remembered, so a
    // grant given in system settings shows up as soon as the screen recomposes.
    val contactsGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) ==
        PackageManager.PERMISSION_GRANTED
    // Plain remember starts the list empty after every recreation; the effect below fills it
    // again.
    var contacts by remember { mutableStateOf(emptyList<ContactEntry>()) }
    // The effect restarts whenever contactsGranted changes, so granting access loads contacts at
    // once without leaving the screen.
    LaunchedEffect(contactsGranted) {
        if (contactsGranted) {
            contacts = loadContactsForScreen(context)
        }
    }
    // Keys are normalized numbers, so history numbers must be normalized the same way to find a
    // match. When two contacts share a normalized number, associate keeps the later one.
    val contactNamesByNumber = remember(contacts) {
        contacts.associate { normalizePhoneNumber(it.number) to it.name }
    }
    // Shared by the contacts and history tabs: it sets the number through the callback and then
    // shows the dialer, so the user lands on the filled-in number.
    val dialNumber: (String) -> Unit = { number ->
        onSetDialNumber(number)
        selectedTab = HomeTab.DIALER
    }

    Scaffold(
        bottomBar = {
            NavigationBar(containerColor = AppCard) {
                // The enum's declaration order sets the order of the bar items. Each label comes
                // from the enum name, lowercased and passed to capitalizeFirst, so renaming an
                // entry changes its visible text.
                HomeTab.entries.forEach { tab ->
                    NavigationBarItem(
                        selected = selectedTab == tab,
                        onClick = { selectedTab = tab },
                        icon = {
                            Icon(
                                when (tab) {
                                    // This when is an expression over the enum, so it must be
                                    // exhaustive; adding a HomeTab entry will not compile until it
                                    // gets an icon here.
                                    HomeTab.DIALER -> Icons.Rounded.Dialpad
                                    HomeTab.CONTACTS -> Icons.Rounded.Contacts
                                    HomeTab.HISTORY -> Icons.Rounded.History
                                    HomeTab.SETTINGS -> Icons.Rounded.Settings
                                },
                                contentDescription = null,
                            )
                        },
                        label = { Text(tab.name.lowercase().capitalizeFirst()) },
                    )
                }
            }
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = if (compactScreen) 12.dp else 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(if (compactScreen) 8.dp else 12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The dot is green only for REGISTERED; every other status, REGISTERING included,
                // shows it muted.
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .clip(CircleShape)
                        .background(if (state.registration.status == SipRegistrationStatus.REGISTERED) AppGreen else AppMuted),
                )
                Spacer(Modifier.size(8.dp))
                Text(state.registration.message, color = AppText, style = MaterialTheme.typography.titleSmall)
            }
            // The panel sits above the tab content, so it stays visible whichever tab is open.
            if (state.activeCall.status in callUpStatuses) {
                CallPanel(state.activeCall, onAnswer, onDecline, onHangup, onToggleMute, onToggleHold, onToggleSpeaker)
            }
            // weight(1f) gives the tab content all the height left below the status row and the
            // call panel, and the panel's appearance shrinks it.
            Box(modifier = Modifier.weight(1f)) {
                when (selectedTab) {
                    // The trailing lambda is the dialer's contacts button; it only switches the
                    // tab.
                    HomeTab.DIALER -> DialerTab(
                        state, compactScreen, onDialInputChange, onAppendDigit, onBackspace, onCall, onRefreshProfile,
                    ) { selectedTab = HomeTab.CONTACTS }
                    // Without the permission, a prompt replaces the list, so the empty contacts
                    // list is never shown as if the address book were empty.
                    HomeTab.CONTACTS -> if (contactsGranted) {
                        LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            // ContactsItemContent is built with the full list and dialNumber, then
                            // invoked with this lazy item scope and the row index.
                            items(contacts.size) { index -> ContactsItemContent(contacts, dialNumber)(this, index) }
                        }
                    } else {
                        Column(
                            modifier = Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text("Allow contacts access to list your address book.", color = AppMuted, textAlign = TextAlign.Center)
                            Button(onClick = onRequestContactsPermission, colors = ButtonDefaults.buttonColors(containerColor = AppGreen)) {
                                Text("Allow contacts")
                            }
                        }
                    }
                    // The name map lets history rows and history search work with contact names.
                    HomeTab.HISTORY -> HistoryTab(state.history, contactNamesByNumber, compactScreen, dialNumber)
                    HomeTab.SETTINGS -> Column(
                        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // The same compact and regular values are used for history cards, so
                        // settings and history keep matching insets.
                        val cardPadding = if (compactScreen) 14.dp else 18.dp
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(22.dp),
                            colors = CardDefaults.cardColors(containerColor = AppCard),
                        ) {
                            // BoxWithConstraints gives SettingsAccountContent this card's measured
                            // constraints to lay out against.
                            BoxWithConstraints { SettingsAccountContent(cardPadding, state, compactScreen) }
                        }
                        Card(shape = RoundedCornerShape(22.dp), colors = CardDefaults.cardColors(containerColor = AppCard)) {
                            Column(
                                modifier = Modifier.fillMaxWidth().padding(cardPadding),
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                            ) {
                                Text("SIP account", style = MaterialTheme.typography.labelLarge, color = AppMuted)
                                // ifBlank also covers whitespace-only usernames, so "  " shows
                                // "Not assigned".
                                Text(
                                    state.assignedSipUsername.ifBlank { "Not assigned" },
                                    style = MaterialTheme.typography.titleMedium,
                                    color = AppText,
                                    fontWeight = FontWeight.SemiBold,
                                )
                                // Server and transport are printed exactly as they appear in
                                // state.
                                Text("${state.sipServer} • ${state.sipTransport}", color = AppNavy)
                                Text(state.registration.message, color = AppMuted)
                            }
                        }
                        // Pairs of label and action, drawn as outlined buttons in list order.
                        // Every entry but the last forwards a callback, while the demo entry
                        // starts IncomingCallActivity itself with the "demo_mode" extra set to
                        // true.
                        listOf(
                            "Refresh profile" to onRefreshProfile,
                            "Allow contacts" to onRequestContactsPermission,
                            "Allow phone" to onRequestPhonePermission,
                            "Full-screen call alerts" to onOpenFullScreenIntentSettings,
                            "Notification settings" to onOpenNotificationSettings,
                            "Default dialer" to onOpenDefaultDialerSettings,
                            "App settings" to onOpenAppDetailsSettings,
                            "Incoming call demo" to {
                                context.startActivity(
                                    Intent(context, IncomingCallActivity::class.java).putExtra("demo_mode", true),
                                )
                            },
                        ).forEach { (label, action) ->
                            OutlinedButton(onClick = action, modifier = Modifier.fillMaxWidth()) { Text(label) }
                        }
                        // Sign out is kept out of the list above so it can use the red filled
                        // style and stay last.
                        Button(
                            onClick = onLogout,
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(containerColor = dangerRed),
                        ) {
                            Text("Sign out")
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows the remote party, status and duration of the current call, with answer and decline for an
 * incoming call or mute, hold, speaker and hang up otherwise.
 */
@Composable
private fun CallPanel(
    call: ActiveCallState,
    onAnswer: () -> Unit,
    onDecline: () -> Unit,
    onHangup: () -> Unit,
    onToggleMute: () -> Unit,
    onToggleHold: () -> Unit,
    onToggleSpeaker: () -> Unit,
) {
    Card(shape = RoundedCornerShape(22.dp), colors = CardDefaults.cardColors(containerColor = AppNavy)) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A blank or whitespace-only remote number shows "Unknown number" instead of an empty
            // title.
            Text(
                call.remoteNumber.ifBlank { "Unknown number" },
                color = Color.White,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
            // The status text is the enum name, lowercased and passed to capitalizeFirst, joined
            // to the duration formatted from whole seconds.
            Text(
                "${call.status.name.lowercase().capitalizeFirst()} • ${formatDuration(call.durationSeconds)}",
                color = Color(0xFFD9F7E2),
            )
            // Only INCOMING offers answer and decline. CALLING, RINGING, CONNECTED and HELD all
            // get the toggles and hang up, so an outgoing call that is still ringing can already
            // be muted or hung up.
            if (call.status == ActiveCallStatus.INCOMING) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Button(onClick = onAnswer, colors = ButtonDefaults.buttonColors(containerColor = AppGreen)) {
                        Text(stringResource(R.string.call_answer))
                    }
                    Button(onClick = onDecline, colors = ButtonDefaults.buttonColors(containerColor = dangerRed)) {
                        Text(stringResource(R.string.call_reject))
                    }
                }
            } else {
                // Only the colors for unselected labels and the selected state are set, so the
                // unselected container keeps the library default.
                val chipColors = FilterChipDefaults.filterChipColors(
                    labelColor = Color.White,
                    selectedContainerColor = AppGreen,
                    selectedLabelColor = Color.White,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each chip shows the flag from state and only calls the toggle; it turns on
                    // only after the new state comes back, so the chip can never drift from the
                    // real call state.
                    FilterChip(call.isMuted, onToggleMute, label = { Text("Mute") }, colors = chipColors)
                    FilterChip(call.isHeld, onToggleHold, label = { Text("Hold") }, colors = chipColors)
                    FilterChip(call.isSpeakerOn, onToggleSpeaker, label = { Text("Speaker") }, colors = chipColors)
                }
                Button(
                    onClick = onHangup,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = dangerRed),
                ) {
                    Text("Hang up")
                }
            }
        }
    }
}

/**
 * Draws the dial display, the keypad and the call row. The number is shown as plain Text with a
 * hand-drawn cursor, and DialerTapHandler moves that cursor.
 */
@Composable
private fun DialerTab(
    state: MainViewModel.UiState,
    compactScreen: Boolean,
    onDialInputChange: (TextFieldValue) -> Unit,
    onAppendDigit: (String) -> Unit,
    onBackspace: () -> Unit,
    onCall: () -> Unit,
    onRefreshProfile: () -> Unit,
    onOpenContacts: () -> Unit,
) {
    val context = LocalContext.current
    // The service is fetched once per context and asserted non-null, so a missing clipboard
    // service throws on first composition.
    val clipboard = remember(context) { context.getSystemService(ClipboardManager::class.java)!! }
    // These three holders are shared with DialerTapHandler: long press sets showPasteAction, a tap
    // sets showDialCursor and moves the selection, and dialTextLayout is written by onTextLayout
    // and read by both the tap handler and the cursor drawing.
    val showPasteAction = remember { mutableStateOf(false) }
    val dialTextLayout = remember { mutableStateOf<TextLayoutResult?>(null) }
    val showDialCursor = remember { mutableStateOf(false) }
    // Keys are 60dp on compact screens and 72dp otherwise; the row spacing below shrinks with
    // them.
    val keySize = if (compactScreen) 60.dp else 72.dp
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(if (compactScreen) 8.dp else 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Card(shape = RoundedCornerShape(22.dp), colors = CardDefaults.cardColors(containerColor = AppCard)) {
            Box(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                // Plain Text is used instead of a text field, so the cursor, tap placement and
                // copy and paste are all done by hand in the code below.
                Text(
                    text = state.dialInput.text,
                    modifier = Modifier
                        .fillMaxWidth()
                        .pointerInput(
                            state.dialInput,
                            DialerTapHandler(showPasteAction, state, onDialInputChange, dialTextLayout, showDialCursor),
                        )
                        .drawWithContent {
                            // The content is drawn first so that the cursor line is painted on top
                            // of the digits.
                            drawContent()
                            val layout = dialTextLayout.value
                            if (showDialCursor.value && layout != null) {
                                // The stored layout can lag one frame behind the text, so the
                                // selection end is clamped to the layout's length: an end of 5
                                // against a layout of "123" becomes 3.
                                val cursor = layout.getCursorRect(
                                    state.dialInput.selection.end.coerceAtMost(layout.layoutInput.text.length),
                                )
                                // The cursor is a 2dp vertical line at the left edge of the cursor
                                // rectangle, running from its top to its bottom.
                                drawLine(AppGreen, Offset(cursor.left, cursor.top), Offset(cursor.left, cursor.bottom), 2.dp.toPx())
                            }
                        },
                    color = AppText,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.headlineMedium,
                    onTextLayout = { dialTextLayout.value = it },
                )
                // The menu belongs to the long press; both items close it after acting, and so
                // does dismissing it.
                DropdownMenu(expanded = showPasteAction.value, onDismissRequest = { showPasteAction.value = false }) {
                    // Copy always takes the whole number, whatever the selection.
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.dialer_copy)) },
                        onClick = {
                            clipboard.setPrimaryClip(ClipData.newPlainText("number", state.dialInput.text))
                            showPasteAction.value = false
                        },
                    )
                    // Paste coerces the first clip item to text and hands it to insertAtCursor.
                    // With no clip or no item nothing is inserted, but the menu still closes.
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.dialer_paste)) },
                        onClick = {
                            clipboard.primaryClip?.getItemAt(0)?.coerceToText(context)?.let {
                                onDialInputChange(state.dialInput.insertAtCursor(it.toString()))
                            }
                            showPasteAction.value = false
                        },
                    )
                }
            }
        }
        // chunked(3) turns the twelve keys into four rows of three.
        dialKeys.chunked(3).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(if (compactScreen) 12.dp else 18.dp)) {
                row.forEach { key ->
                    Column(
                        modifier = Modifier
                            .size(keySize)
                            .clip(CircleShape)
                            .background(AppCard)
                            .clickable { onAppendDigit(key.value) },
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(key.value, color = AppText, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
                        // Letters appear as a smaller second line only for keys that have them.
                        key.letters?.let { Text(it, color = AppMuted, style = MaterialTheme.typography.labelSmall) }
                    }
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onOpenContacts) { Text(stringResource(R.string.dialer_contacts)) }
            // Whether calling is allowed is decided entirely by state.canCall.
            Button(
                onClick = onCall,
                enabled = state.canCall,
                colors = ButtonDefaults.buttonColors(containerColor = AppGreen),
            ) {
                Icon(Icons.Rounded.Call, contentDescription = null)
                Spacer(Modifier.size(6.dp))
                Text("Call")
            }
            IconButton(onClick = onBackspace) {
                Icon(Icons.AutoMirrored.Rounded.Backspace, contentDescription = "Backspace", tint = AppNavy)
            }
        }
        // The button's label shows the refreshing text while registration is REGISTERING, and
        // "Refresh" for every other status.
        TextButton(onClick = onRefreshProfile) {
            Text(
                if (state.registration.status == SipRegistrationStatus.REGISTERING) {
                    stringResource(R.string.dialer_refreshing)
                } else {
                    "Refresh"
                },
            )
        }
    }
}

/**
 * Shows a search field and then the call history grouped by day, each day with a header and a card
 * for each call.
 */
@Composable
private fun HistoryTab(
    history: List<CallHistoryEntity>,
    contactNamesByNumber: Map<String, String>,
    compactScreen: Boolean,
    onDialNumber: (String) -> Unit,
) {
    // The search text is saveable, so the filter survives rotation.
    val search = rememberSaveable { mutableStateOf("") }
    // The list is filtered before it is grouped, so days with no matches get no header. It is
    // computed again only when the history, the search text or the name map changes.
    val days = remember(history, search.value, contactNamesByNumber) {
        groupHistoryByDay(filterHistory(history, search.value, contactNamesByNumber))
    }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // LazyColumn needs every key to be unique across all its items, so the "search" key, the
        // day values and the keys made from entity ids must never collide.
        item(key = "search") { HistorySearchItem(search)(this) }
        days.forEach { (day, dayItems) ->
            item(key = day) { HistoryDayHeader(day)(this) }
            items(
                count = dayItems.size,
                key = HistoryScreenItemKey({ it.id }, dayItems),
                contentType = HistoryScreenItemContentType(NoContentType, dayItems),
            ) { index ->
                HistoryScreenItemContent(dayItems, onDialNumber, contactNamesByNumber, if (compactScreen) 14.dp else 18.dp, compactScreen)(this, index)
            }
        }
    }
}
