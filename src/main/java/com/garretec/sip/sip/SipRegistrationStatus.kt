/*
 * Registration outcomes, including no account, inactive account and offline cases.
 */
package com.garretec.sip.sip

enum class SipRegistrationStatus {
    IDLE,
    REGISTERING,
    REGISTERED,
    FAILED,
    NO_SIP_ASSIGNED,
    SIP_INACTIVE,
    NETWORK_DISCONNECTED,
}
