package com.garretec.sip

import com.garretec.sip.ui.MainViewModel

/** Reusable login action bound to the ViewModel for use as a call back. */
private class LoginReference(private val receiver: MainViewModel) : (String, String) -> Unit {
    /**
     * Expression body must yield Unit, so login has to keep returning Unit.
     */
    override fun invoke(email: String, password: String) =
        receiver.login(email, password)
}
