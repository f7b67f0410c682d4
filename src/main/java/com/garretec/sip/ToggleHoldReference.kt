package com.garretec.sip

import com.garretec.sip.ui.MainViewModel

/** Reusable action to toggle call hold. */
private class ToggleHoldReference(private val receiver: MainViewModel) : () -> Unit {
    /**
     * Forwards without any check, whatever the current call state is.
     */
    override fun invoke() = receiver.toggleHold()
}
