/*
 * Holds SIP account credentials and server settings; transport defaults to UDP, and domain, proxy,
 * rate and status may be null.
 */
package com.garretec.sip.sip

data class SipAccountConfig(
    val sipUsername: String = "",
    val sipPassword: String = "",
    val sipServer: String = "",
    val sipTransport: String = "UDP",
    val sipDomain: String? = null,
    val outboundProxy: String? = null,
    val callRate: Double? = null,
    val status: String? = null
)
