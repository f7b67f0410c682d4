package com.garretec.sip.ui

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Replaces the selection (or inserts at the cursor) and leaves the cursor after the inserted text.
 */
internal fun TextFieldValue.insertAtCursor(value: String): TextFieldValue {
    val start = selection.min
    return TextFieldValue(
        text = text.substring(0, start) + value + text.substring(selection.max),
        selection = TextRange(start + value.length)
    )
}

/**
 * Removes the selection, else the character before the cursor; at the start nothing changes.
 */
internal fun TextFieldValue.deleteBackward(): TextFieldValue {
    val start = if (selection.collapsed) (selection.min - 1).coerceAtLeast(0) else selection.min
    return TextFieldValue(
        text = text.removeRange(start, selection.max),
        selection = TextRange(start)
    )
}
