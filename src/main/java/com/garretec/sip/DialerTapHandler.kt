/*
 * Turns pointer input on the dial text into two actions. A long press raises the paste-action
 * flag, and a tap places the cursor at the tapped character by reporting a copy of the input with
 * a collapsed selection.
 */
package com.garretec.sip

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

import com.garretec.sip.ui.MainViewModel

internal class DialerTapHandler(
    private val showPasteAction: MutableState<Boolean>,
    private val state: MainViewModel.UiState,
    private val onDialInputChange: (TextFieldValue) -> Unit,
    private val dialTextLayout: MutableState<TextLayoutResult?>,
    private val showDialCursor: MutableState<Boolean>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onLongPress = {
                showPasteAction.value = true
            },
            onTap = { offset ->
                dialTextLayout.value?.let { layout ->
                    val tappedIndex = layout.getOffsetForPosition(offset)
                    // Taps before a layout is stored do nothing. The offset is clamped to the
                    // current text, so 9 on a 7-character input becomes 7, the end.
                    val clamped = tappedIndex.coerceIn(0, state.dialInput.text.length)
                    showDialCursor.value = true
                    // Only the selection changes here; the text is passed on unchanged.
                    onDialInputChange(state.dialInput.copy(selection = TextRange(clamped)))
                }
            }
        )
    }
}
