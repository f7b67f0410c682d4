/*
 * Holds the parsed login state. Every field defaults to empty, so a partial response still builds.
 */
package com.garretec.sip.auth

import com.garretec.sip.sip.SipAccountConfig

data class SessionSnapshot(
    val token: String? = null,
    val user: UserProfile? = null,
    val sipAccount: SipAccountConfig? = null,
    val sipAccounts: List<SipAccountConfig> = emptyList(),
    val message: String? = null
)
