/*
 * Holds the user fields read from the response, each nullable except name.
 */
package com.garretec.sip.auth

data class UserProfile(
    val id: Long? = null,
    val name: String = "",
    val email: String? = null,
    val phone: String? = null,
    val role: String? = null,
    val callRate: Double? = null,
    val currentBalance: Double? = null
)
