/*
 * Shows a full-screen prompt for an incoming call that can appear over the lock screen and wake
 * the display, with two swipe tracks that answer or reject through MainViewModel.
 * IncomingCallActivity sets the window behaviour, reads the demo flag from its intent and hosts
 * IncomingCallScreen, passing finish as the dismiss callback. IncomingCallScreen collects the view
 * model's UI state and lays out the caller details, using smaller sizes on compact screens. It
 * closes once a call it saw ringing leaves the INCOMING status. Each SwipeActionControl keeps its
 * thumb offset in pixels, needs one measurement of its track before placing the thumb, and calls
 * its callback when a drag ends far enough along.
 */
package com.garretec.sip.ui.incoming

import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.CallEnd
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garretec.sip.sip.ActiveCallStatus
import com.garretec.sip.ui.MainViewModel
import kotlin.math.roundToInt

/**
 * Full-screen incoming call, shown over the lock screen and turning the screen on. The intent's
 * "demo_mode" extra shows the screen without a call; its swipes only dismiss it.
 */
class IncomingCallActivity : ComponentActivity() {
    /**
     * Obtained through the activity's ViewModelProvider, so it is scoped to this activity and the
     * same instance comes back after a configuration change.
     */
    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both settings are applied before any content is attached. API 27 added the activity
        // methods, and older releases fall back to the matching window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
        // Defaults to false when the extra is absent, which selects the real call flow.
        val demoMode = intent.getBooleanExtra("demo_mode", false)
        setContent {
            MaterialTheme {
                // Passing finish as onDismiss means every dismissal path below closes the activity
                // itself.
                IncomingCallScreen(viewModel, demoMode = demoMode, onDismiss = ::finish)
            }
        }
    }
}

/**
 * Chooses the edge the thumb starts from and which end counts as done: RIGHT starts at offset 0
 * and completes at the far end, and LEFT does the reverse.
 */
private enum class SwipeDirection { LEFT, RIGHT }

/**
 * Centres the phone icon at half the given size inside a square box, so the circular card around
 * it stays round. A blank remote number gives a null content description, which marks the icon as
 * decorative for accessibility services.
 */
@Composable
private fun CallCardContent(cardHeight: Dp, state: MainViewModel.UiState) {
    Box(modifier = Modifier.size(cardHeight), contentAlignment = Alignment.Center) {
        Icon(
            imageVector = Icons.Rounded.Call,
            contentDescription = state.activeCall.remoteNumber.ifBlank { null },
            modifier = Modifier.size(cardHeight / 2),
            tint = Color.White,
        )
    }
}

@Composable
internal fun IncomingCallScreen(
    viewModel: MainViewModel,
    demoMode: Boolean,
    onDismiss: () -> Unit,
) {
    // collectAsStateWithLifecycle collects only while the activity is at least STARTED, so updates
    // made while it is stopped appear when it starts again.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // An enabled handler with an empty body swallows the back press, so back never closes this
    // screen. In the real flow it closes through the swipes or the status effect below.
    BackHandler(enabled = true) {}
    // Saveable, so the flag survives activity recreation such as rotation. Without it, a screen
    // recreated after the call left INCOMING would never see INCOMING again and would not dismiss.
    val hasSeenIncoming = rememberSaveable { mutableStateOf(false) }

    if (!demoMode) {
        // Dismiss once a previously seen incoming call leaves the INCOMING state.
        LaunchedEffect(state.activeCall.status) {
            // Keyed on the status, the effect runs again on each status change. Requiring INCOMING
            // to be seen first means a status that is not yet INCOMING when the screen opens does
            // not close it. If INCOMING never arrives, the screen stays open.
            if (state.activeCall.status == ActiveCallStatus.INCOMING) {
                hasSeenIncoming.value = true
            } else if (hasSeenIncoming.value) {
                onDismiss()
            }
        }
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.linearGradient(
                    listOf(
                        Color(0xFF0A5C41),
                        Color(0xFF0D7B56),
                        Color(0xFF19A05F),
                    ),
                ),
            ),
    ) {
        // Either short side switches to the smaller sizes. For example, a 400x600dp window is
        // compact because of its height.
        val compactPhone = maxWidth < 360.dp || maxHeight < 640.dp
        val haloSize = if (compactPhone) 170.dp else 250.dp
        val cardHeight = if (compactPhone) 94.dp else 132.dp
        // Caps the content width at 420dp. For example, a 400dp-wide window uses 400dp and a
        // 600dp-wide one uses 420dp.
        val contentMaxWidth = if (maxWidth >= 520.dp) 420.dp else maxWidth.coerceAtMost(420.dp)

        // Soft radial glow behind the heading, placed first in the box so the columns that follow
        // draw over it.
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = if (compactPhone) 32.dp else 56.dp)
                .size(haloSize)
                .background(
                    Brush.radialGradient(
                        listOf(
                            Color(0x33FFFFFF),
                            Color(0x11FFFFFF),
                            Color.Transparent,
                        ),
                    ),
                    CircleShape,
                ),
        )

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    horizontal = if (compactPhone) 16.dp else 24.dp,
                    vertical = if (compactPhone) 20.dp else 30.dp,
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Scrolls vertically so the heading, card and number stay reachable on short windows.
            // The swipe controls are a sibling aligned to the bottom of the same box and are not
            // part of this scroll.
            Column(
                modifier = Modifier
                    .padding(top = if (compactPhone) 36.dp else 64.dp)
                    .verticalScroll(rememberScrollState())
                    .widthIn(max = contentMaxWidth),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = if (demoMode) "Incoming call demo" else "Incoming call",
                    color = Color(0xFFE7FFF1),
                    style = MaterialTheme.typography.titleMedium,
                )
                Spacer(Modifier.height(if (compactPhone) 14.dp else 18.dp))
                Card(
                    shape = CircleShape,
                    colors = CardDefaults.cardColors(containerColor = Color(0x22FFFFFF)),
                ) {
                    CallCardContent(cardHeight = cardHeight, state = state)
                }
                Spacer(Modifier.height(if (compactPhone) 14.dp else 18.dp))
                Text(
                    text = if (demoMode) {
                        "Test caller"
                    } else {
                        // Any blank number, empty or only whitespace, shows a fixed fallback
                        // instead of an empty line.
                        state.activeCall.remoteNumber.ifBlank { "Unknown number" }
                    },
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.headlineLarge,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = if (demoMode) "Lock-screen UI test" else "Swipe to answer or reject",
                    color = Color(0xFFD9F7E2),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        // Pinned to the bottom of the outer box, so the controls stay in place while the caller
        // details above scroll.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .widthIn(max = contentMaxWidth)
                .padding(
                    start = if (compactPhone) 16.dp else 24.dp,
                    end = if (compactPhone) 16.dp else 24.dp,
                    bottom = if (compactPhone) 24.dp else 32.dp,
                ),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            SwipeActionControl(
                label = "Swipe right to answer",
                direction = SwipeDirection.RIGHT,
                trackColor = Color(0x1FFFFFFF),
                borderColor = Color(0x33FFFFFF),
                thumbColor = Color(0xFFE8FFF1),
                iconTint = Color(0xFF0A5C41),
                icon = Icons.Rounded.Call,
                onComplete = {
                    if (demoMode) {
                        // In demo mode either swipe only closes the screen, and the view model is
                        // never called.
                        onDismiss()
                    } else {
                        // Answering does not call onDismiss. The screen closes through the status
                        // effect above once the call leaves INCOMING.
                        viewModel.answerIncomingCall()
                    }
                },
            )
            SwipeActionControl(
                label = "Swipe left to reject",
                direction = SwipeDirection.LEFT,
                trackColor = Color(0x1A2B0000),
                borderColor = Color(0x33FFFFFF),
                thumbColor = Color(0xFFFFEAEA),
                iconTint = Color(0xFFB42323),
                icon = Icons.Rounded.CallEnd,
                onComplete = {
                    if (demoMode) {
                        onDismiss()
                    } else {
                        viewModel.rejectIncomingCall()
                        // Rejecting closes the screen straight away instead of waiting for the
                        // status effect.
                        onDismiss()
                    }
                },
            )
        }
    }
}

/**
 * A pill-shaped track with a draggable round thumb. offsetPx is the thumb box's left edge within
 * the track, running from 0 at the left end to maxOffset at the right. onComplete runs on each
 * drag that ends past the threshold for the direction.
 */
@Composable
private fun SwipeActionControl(
    label: String,
    direction: SwipeDirection,
    trackColor: Color,
    borderColor: Color,
    thumbColor: Color,
    iconTint: Color,
    icon: ImageVector,
    onComplete: () -> Unit,
) {
    val density = LocalDensity.current
    val thumbSize = 64.dp
    // The thumb's box is its size and 4dp of padding on each side.
    val thumbSizePx = with(density) { (thumbSize + 8.dp).toPx() }
    // Stays 0 until onSizeChanged reports the track width after the first layout. The setup
    // effect, maxOffset and the gesture key all depend on it.
    var trackWidthPx by remember { mutableFloatStateOf(0f) }
    var offsetPx by remember { mutableFloatStateOf(0f) }
    // Plain remember, so the starting edge is set once while this control stays composed. Later
    // width changes do not move the thumb back to its start.
    var initialized by remember { mutableStateOf(false) }

    // Place the thumb at its starting edge once the track has been measured.
    LaunchedEffect(trackWidthPx, direction) {
        // Waits for a track wider than the thumb box. Before measurement the width is 0, and a
        // LEFT thumb would otherwise get a negative start offset.
        if (trackWidthPx > thumbSizePx && !initialized) {
            offsetPx = when (direction) {
                SwipeDirection.RIGHT -> 0f
                // With the 300px track and 144px thumb box from the example below, a LEFT thumb
                // starts at 156px, the right end.
                SwipeDirection.LEFT -> trackWidthPx - thumbSizePx
            }
            initialized = true
        }
    }

    // For example, a 300px track with a 72dp thumb box at density 2 (144px) gives 156px of travel. The
    // value is clamped so it never goes negative on a track narrower than the thumb.
    val maxOffset = (trackWidthPx - thumbSizePx).coerceAtLeast(0f)

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(72.dp)
            .clip(RoundedCornerShape(36.dp))
            .background(trackColor)
            .border(1.dp, borderColor, RoundedCornerShape(36.dp))
            .onSizeChanged { trackWidthPx = it.width.toFloat() },
    ) {
        // Declared before the thumb, so the thumb draws over the label as it slides across.
        Text(
            text = label,
            modifier = Modifier.align(Alignment.Center),
            color = Color.White,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium,
        )
        Box(
            modifier = Modifier
                .offset { IntOffset(offsetPx.roundToInt(), 0) }
                .padding(4.dp)
                .size(thumbSize)
                .clip(CircleShape)
                .background(thumbColor)
                .pointerInput(trackWidthPx, direction) {
                    // Handles horizontal drags only, and onDragEnd chooses between completing and
                    // snapping back based on where the thumb stopped.
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            when (direction) {
                                SwipeDirection.RIGHT -> {
                                    // The thumb must travel at least 72% of the track. With 156px
                                    // of travel, that is about 112.3px.
                                    if (offsetPx >= maxOffset * 0.72f) {
                                        onComplete()
                                        // After completion the thumb is left at the far end rather
                                        // than returned to its start.
                                        offsetPx = when (direction) {
                                            SwipeDirection.RIGHT -> maxOffset
                                            SwipeDirection.LEFT -> 0f
                                        }
                                    } else {
                                        // Short of the threshold, the thumb jumps back to its
                                        // starting edge without animation.
                                        offsetPx = when (direction) {
                                            SwipeDirection.RIGHT -> 0f
                                            SwipeDirection.LEFT -> maxOffset
                                        }
                                    }
                                }

                                SwipeDirection.LEFT -> {
                                    // LEFT starts at maxOffset and completes near 0, so ending at
                                    // or below 28% of the travel means it moved at least 72%
                                    // leftward. With 156px of travel the limit is 43.68px, so the
                                    // thumb must move about 112.3px.
                                    if (offsetPx <= maxOffset * 0.28f) {
                                        onComplete()
                                        offsetPx = when (direction) {
                                            SwipeDirection.RIGHT -> maxOffset
                                            SwipeDirection.LEFT -> 0f
                                        }
                                    } else {
                                        // Not far enough, so the thumb returns to the right edge
                                        // where LEFT starts.
                                        offsetPx = when (direction) {
                                            SwipeDirection.RIGHT -> 0f
                                            SwipeDirection.LEFT -> maxOffset
                                        }
                                    }
                                }
                            }
                        },
                        onHorizontalDrag = { change, dragAmount ->
                            change.consume()
                            offsetPx = when (direction) {
                                // Both directions apply the same clamped sum, so a thumb pushed
                                // past either end stops there. For example, a LEFT thumb at 156px
                                // dragged right stays at 156px.
                                SwipeDirection.RIGHT -> {
                                    (offsetPx + dragAmount).coerceIn(0f, maxOffset)
                                }

                                SwipeDirection.LEFT -> {
                                    (offsetPx + dragAmount).coerceIn(0f, maxOffset)
                                }
                            }
                        },
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            // Uses the label as its description, so accessibility services announce the action on
            // the thumb as well as in the text.
            Icon(
                imageVector = icon,
                contentDescription = label,
                modifier = Modifier.size(28.dp),
                tint = iconTint,
            )
        }
    }
}
