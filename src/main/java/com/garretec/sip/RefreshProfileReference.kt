package com.garretec.sip

import com.garretec.sip.ui.MainViewModel

/** Reusable action to refresh the current profile. */
private class RefreshProfileReference(private val receiver: MainViewModel) : () -> Unit {
    /**
     * Private, so only code in this file can create this callback.
     */
    override fun invoke() = receiver.refreshProfile()
}
