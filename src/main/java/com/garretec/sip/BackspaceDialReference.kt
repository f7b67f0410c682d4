/*
 * Binds one MainViewModel's backspaceDial call into a reusable no-argument function object.
 */
package com.garretec.sip

import com.garretec.sip.ui.MainViewModel

/** Reusable dial backspace action. */
private class BackspaceDialReference(private val receiver: MainViewModel) : () -> Unit {
    override fun invoke() = receiver.backspaceDial()
}
