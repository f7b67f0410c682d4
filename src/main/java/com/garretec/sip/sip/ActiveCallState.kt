/*
 * Immutable snapshot of one call; because every field has a default, ActiveCallState() describes
 * no call, with status IDLE.
 */
package com.garretec.sip.sip

data class ActiveCallState(
    val callId: String = "",
    val remoteNumber: String = "",
    val status: ActiveCallStatus = ActiveCallStatus.IDLE,
    val isMuted: Boolean = false,
    val isSpeakerOn: Boolean = false,
    val isHeld: Boolean = false,
    val durationSeconds: Long = 0,
    val isIncoming: Boolean = false
)
