package com.garretec.sip

import com.garretec.sip.ui.MainViewModel

/** Reusable reference to the appendDigit action on the view model. */
private class AppendDigitReference(private val receiver: MainViewModel) : (String) -> Unit {
    /**
     * Any string, including an empty or non-digit one, reaches appendDigit unchecked.
     */
    override fun invoke(digit: String) = receiver.appendDigit(digit)
}
