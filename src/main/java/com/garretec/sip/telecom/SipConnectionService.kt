/*
 * Builds the telecom Connection for an incoming SIP call and keeps it in step with the SIP
 * session. The telecom framework asks for the connection after addNewIncomingCall reports a call,
 * and the connection starts out ringing. Each user action is sent to SipManager first, then moves
 * the connection to active or disconnected.
 */
package com.garretec.sip.telecom

import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.DisconnectCause
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import com.garretec.sip.SipApplication
import com.garretec.sip.sip.SipManager

/**
 * The ConnectionService named by [SipTelecomRegistrar]'s phone account. Its incoming connection
 * hands answer, reject and hang up to the container's [SipManager].
 */
class SipConnectionService : ConnectionService() {
    override fun onCreateIncomingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest,
    ): Connection = SipConnection((application as SipApplication).container.sipManager).apply {
        setAddress(request.address, TelecomManager.PRESENTATION_ALLOWED)
        // Self-managed means the app shows its own call screen instead of the system dialer's.
        connectionProperties = Connection.PROPERTY_SELF_MANAGED
        setRinging()
    }

    private class SipConnection(private val sipManager: SipManager) : Connection() {
        override fun onAnswer() {
            sipManager.answerIncomingCall()
            // The SIP answer is sent before telecom is told the call is active.
            setActive()
        }

        override fun onReject() {
            sipManager.rejectIncomingCall()
            close(DisconnectCause.REJECTED)
        }

        override fun onDisconnect() {
            sipManager.hangup()
            close(DisconnectCause.LOCAL)
        }

        /**
         * A connection is destroyed as soon as it is marked disconnected so telecom lets go of it.
         * A reject reports REJECTED and a hangup reports LOCAL.
         */
        private fun close(cause: Int) {
            setDisconnected(DisconnectCause(cause))
            destroy()
        }
    }
}
