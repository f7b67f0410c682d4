/*
 * Immutable pairing of a registration status with display text, defaulting to idle.
 */
package com.garretec.sip.sip

data class SipRegistrationState(
    val status: SipRegistrationStatus = SipRegistrationStatus.IDLE,
    val message: String = "Idle",
)
