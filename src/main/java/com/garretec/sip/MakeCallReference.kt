package com.garretec.sip

import com.garretec.sip.ui.MainViewModel

/** Reusable outbound call action bound to the ViewModel. */
private class MakeCallReference(private val receiver: MainViewModel) : () -> Unit {
    /**
     * Passes no arguments, so any call details must come from the receiver.
     */
    override fun invoke() = receiver.makeCall()
}
