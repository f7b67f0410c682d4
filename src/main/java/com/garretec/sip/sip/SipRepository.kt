/*
 * Turns a session snapshot into exactly one SIP manager action and passes the manager's
 * registration and call state flows through as they are. reloadProfileAndRegister feeds a
 * refreshed profile into syncCurrentSession. logout unregisters before wiping the auth session and
 * the stored session.
 */
package com.garretec.sip.sip

import com.garretec.sip.auth.AuthRepository
import com.garretec.sip.auth.SessionSnapshot
import com.garretec.sip.storage.SecureSessionStorage
import kotlinx.coroutines.flow.StateFlow

class SipRepository(
    private val authRepository: AuthRepository,
    private val sipManager: SipManager,
    private val sessionStorage: SecureSessionStorage,
) {
    val registrationState: StateFlow<SipRegistrationState> = sipManager.registrationState
    val activeCallState: StateFlow<ActiveCallState> = sipManager.activeCallState

    /**
     * The single sipAccount is used only when the list is empty. A blank token takes priority over
     * any accounts. When every account is marked inactive, the result is the inactive state rather
     * than no assignment.
     */
    suspend fun syncCurrentSession(session: SessionSnapshot) {
        val allAccounts = session.sipAccounts.ifEmpty {
            listOfNotNull(session.sipAccount)
        }
        val accounts = allAccounts.filter { !isExplicitlyInactive(it.status) }
        val callRate = session.user?.callRate

        when {
            session.token.isNullOrBlank() -> sipManager.unregister(false)
            allAccounts.isNotEmpty() && accounts.isEmpty() -> sipManager.setSipInactive()
            accounts.isNotEmpty() -> sipManager.registerAccounts(
                sipConfigs = accounts,
                agentId = session.user?.id,
                agentName = session.user?.name.orEmpty(),
                callRate = callRate
            )
            else -> sipManager.setNoSipAssigned()
        }
    }

    suspend fun reloadProfileAndRegister() {
        // A failed refresh is ignored and registration is left untouched.
        authRepository.refreshProfile().onSuccess { profile ->
            syncCurrentSession(profile)
        }
    }

    suspend fun logout() {
        sipManager.unregister(clearPersisted = true)
        authRepository.clearSession()
        sessionStorage.clear()
    }

    /**
     * Matching happens after trimming and lowercasing, so " Blocked " counts as inactive. A null
     * or unrecognised status counts as active.
     */
    private fun isExplicitlyInactive(status: String?): Boolean {
        return when (status?.trim()?.lowercase()) {
            null -> false
            "suspended",
            "blocked",
            "0",
            "inactive",
            "false",
            "disabled",
            "deleted" -> true
            else -> false
        }
    }
}
