package com.garretec.sip

import com.garretec.sip.ui.MainViewModel

/** Reusable action to toggle mute. */
private class ToggleMuteReference(private val receiver: MainViewModel) : () -> Unit {
    /**
     * Keeps no mute state of its own and only forwards to the receiver.
     */
    override fun invoke() = receiver.toggleMute()
}
