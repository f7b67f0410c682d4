package com.garretec.sip.telecom

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.util.Log
import com.garretec.sip.R
import com.garretec.sip.utils.DeviceCompatibility

/**
 * Registers the app's self-managed phone account and tells the telecom service of incoming SIP
 * calls, which it hands to [SipConnectionService].
 */
object SipTelecomRegistrar {
    private const val TAG = "SipTelecomRegistrar"
    private const val ACCOUNT_ID = "sip"

    fun registerPhoneAccount(context: Context) {
        val account = PhoneAccount.builder(
            phoneAccountHandle(context),
            context.getString(R.string.telecom_account_label),
        )
            .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
            .build()
        telecomManager(context).registerPhoneAccount(account)
    }

    /**
     * Skipped where telecom integration is off; a refusal by the telecom service (e.g. the account
     * was never registered) is logged, so the SIP call still rings in the app.
     */
    fun addNewIncomingCall(context: Context, number: String) {
        if (DeviceCompatibility.shouldDisableTelecomIntegration()) return
        val extras = Bundle().apply {
            putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, Uri.fromParts(PhoneAccount.SCHEME_SIP, number, null))
        }
        runCatching {
            telecomManager(context).addNewIncomingCall(phoneAccountHandle(context), extras)
        }.onFailure { error ->
            Log.w(TAG, "Telecom refused the incoming call.", error)
        }
    }

    private fun telecomManager(context: Context) =
        context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager

    private fun phoneAccountHandle(context: Context) =
        PhoneAccountHandle(ComponentName(context, SipConnectionService::class.java), ACCOUNT_ID)
}
