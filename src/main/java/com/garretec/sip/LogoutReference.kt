/*
 * Binds one MainViewModel's logout call into a reusable no-argument function object.
 */
package com.garretec.sip

import com.garretec.sip.ui.MainViewModel

/** Reusable logout action. */
private class LogoutReference(private val receiver: MainViewModel) : () -> Unit {
    override fun invoke() = receiver.logout()
}
