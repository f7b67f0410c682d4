/*
 * Names the states a call can take; ActiveCallState starts at IDLE by default.
 */
package com.garretec.sip.sip

enum class ActiveCallStatus {
    IDLE, CALLING, RINGING, INCOMING, CONNECTED, HELD, ENDED, FAILED
}
