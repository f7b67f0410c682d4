package com.garretec.sip

import androidx.compose.ui.text.input.TextFieldValue
import com.garretec.sip.ui.MainViewModel

/** Reusable dial field update action from the text input field. */
private class SetDialInputReference(private val receiver: MainViewModel) : (TextFieldValue) -> Unit {
    /**
     * Passes the whole TextFieldValue, so selection and composition travel with the text.
     */
    override fun invoke(value: TextFieldValue) = receiver.setDialInput(value)
}
