package com.garretec.sip

import com.garretec.sip.ui.MainViewModel

/** Reusable action to toggle the speaker. */
private class ToggleSpeakerReference(private val receiver: MainViewModel) : () -> Unit {
    /**
     * Receiver is fixed at construction, so another ViewModel needs a new instance.
     */
    override fun invoke() = receiver.toggleSpeaker()
}
