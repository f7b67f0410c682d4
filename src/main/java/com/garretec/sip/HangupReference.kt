/*
 * Binds one MainViewModel's hangup call into a reusable no-argument function object.
 */
package com.garretec.sip

import com.garretec.sip.ui.MainViewModel

/** Reusable hang up action. */
private class HangupReference(private val receiver: MainViewModel) : () -> Unit {
    override fun invoke() = receiver.hangup()
}
