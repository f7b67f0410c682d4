/*
 * Pairs a parsed session with whether the latest profile was checked.
 */
package com.garretec.sip.auth

data class AuthResult(
    val session: SessionSnapshot,
    val latestProfileChecked: Boolean
)
