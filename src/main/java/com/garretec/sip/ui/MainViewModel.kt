/*
 * Turns the login session, SIP registration, active call, call history and dial pad text into one
 * UiState stream for the UI, and passes user actions on to the auth, SIP and history parts of the
 * AppContainer. Local UI state (dial input, bootstrapping, busy, login error, toast) lives in
 * private MutableStateFlows. These are merged with the repository flows in two combine stages,
 * first into CoreState and then into UiState. A collector started in init watches the active call
 * so that a finished call clears the dial pad and schedules one profile reload. UiState keeps
 * isBootstrapping true until bootstrap() finishes, so the UI must call bootstrap() once.
 */
package com.garretec.sip.ui

import android.app.Application
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garretec.sip.AppContainer
import com.garretec.sip.SipApplication
import com.garretec.sip.auth.SessionSnapshot
import com.garretec.sip.auth.TokenExpiredException
import com.garretec.sip.history.CallHistoryEntity
import com.garretec.sip.sip.ActiveCallState
import com.garretec.sip.sip.ActiveCallStatus
import com.garretec.sip.sip.SipForegroundService
import com.garretec.sip.sip.SipRegistrationState
import com.garretec.sip.sip.SipRegistrationStatus
import com.garretec.sip.utils.DeviceCompatibility
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast throws ClassCastException if the running Application is not a SipApplication.
     */
    private val container: AppContainer = (application as SipApplication).container
    /**
     * Held as a TextFieldValue so the cursor and selection survive edits. It is reset to empty
     * after a call ends or fails, and on logout.
     */
    private val _dialInput = MutableStateFlow(TextFieldValue(""))
    /**
     * Starts true and only bootstrap() sets it to false.
     */
    private val _isBootstrapping = MutableStateFlow(true)
    private val _isBusy = MutableStateFlow(false)
    private val _loginError = MutableStateFlow<String?>(null)
    /**
     * Holds at most one pending message. A new message replaces one that has not been consumed
     * yet, and consumeToast() clears it.
     */
    private val _toast = MutableStateFlow<String?>(null)

    init {
        viewModelScope.launch {
            // Local to the collector, this remembers the last call id that got a refresh, so
            // repeated ENDED or FAILED emissions for the same call reload the profile only once.
            var lastProfileRefreshCallId: String? = null
            // collectLatest cancels the previous block when a new state arrives. The reload is
            // launched as its own viewModelScope coroutine, so the next call state does not cancel
            // it.
            container.sipRepository.activeCallState.collectLatest { activeCall ->
                if (activeCall.status == ActiveCallStatus.ENDED || activeCall.status == ActiveCallStatus.FAILED) {
                    _dialInput.value = TextFieldValue("")
                    // A blank call id becomes null, so such calls still clear the dial pad but
                    // never trigger a reload.
                    val callId = activeCall.callId.takeIf { it.isNotBlank() }
                    // Reload the profile once per finished call, after a short delay.
                    if (callId != null && callId != lastProfileRefreshCallId) {
                        lastProfileRefreshCallId = callId
                        viewModelScope.launch {
                            delay(2_500)
                            container.sipRepository.reloadProfileAndRegister()
                        }
                    }
                }
            }
        }
    }

    /**
     * The typed combine overloads take at most five flows, so the ten inputs are split into two
     * stages and CoreState carries the first five.
     */
    private val combinedCoreState = combine(
        container.authRepository.session,
        container.sipRepository.registrationState,
        container.sipRepository.activeCallState,
        container.callHistoryRepository.observeHistory(),
        _dialInput
    ) { session, registration, activeCall, history, dialInput ->
        CoreState(
            session = session,
            registration = registration,
            activeCall = activeCall,
            history = history,
            dialInput = dialInput
        )
    }

    /**
     * WhileSubscribed(5_000) keeps the upstream flows running for five seconds after the last
     * collector leaves. The initial value reports bootstrapping until the first combined emission.
     */
    val uiState: StateFlow<UiState> = combine(
        combinedCoreState,
        _isBootstrapping,
        _isBusy,
        _loginError,
        _toast
    ) { core, isBootstrapping, isBusy, loginError, toast ->
        val session = core.session
        // Both isLoggedIn and shouldRunForegroundService come only from a non-blank token.
        // callRate prefers the user's rate and falls back to the SIP account's rate when that is
        // null.
        UiState(
            isBootstrapping = isBootstrapping,
            isBusy = isBusy,
            isLoggedIn = !session.token.isNullOrBlank(),
            userName = session.user?.name.orEmpty(),
            role = session.user?.role.orEmpty(),
            currentBalance = session.user?.currentBalance,
            callRate = session.user?.callRate ?: session.sipAccount?.callRate,
            assignedSipUsername = session.sipAccount?.sipUsername.orEmpty(),
            sipServer = session.sipAccount?.sipServer.orEmpty(),
            sipTransport = session.sipAccount?.sipTransport.orEmpty(),
            dialInput = core.dialInput,
            registration = core.registration,
            activeCall = core.activeCall,
            history = core.history,
            loginError = loginError,
            toastMessage = toast,
            shouldRunForegroundService = !session.token.isNullOrBlank(),
            canCall = core.dialInput.text.isNotBlank() && core.registration.status == SipRegistrationStatus.REGISTERED
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), UiState(isBootstrapping = true))

    /**
     * The session is read once. Only with a token does it initialize the SIP manager and refresh
     * the profile. A profile failure is shown only for TokenExpiredException and other failures
     * stay silent. Exceptions thrown inside the block become a toast. isBootstrapping is cleared
     * afterwards in every case.
     */
    fun bootstrap() {
        viewModelScope.launch {
            runCatching {
                val session = container.authRepository.session.value
                if (!session.token.isNullOrBlank()) {
                    container.sipManager.initialize()
                    container.authRepository.refreshProfile()
                        .onSuccess { profile ->
                            container.sipRepository.syncCurrentSession(profile)
                        }
                        .onFailure { throwable ->
                            if (throwable is TokenExpiredException) {
                                _toast.value = throwable.message
                            }
                        }
                }
            }.onFailure { throwable ->
                _toast.value = throwable.message ?: "Startup failed. Please reopen the app."
            }
            _isBootstrapping.value = false
        }
    }

    /**
     * isBusy stays true for the whole login call and any earlier error is cleared first. The
     * foreground service starts only when DeviceCompatibility allows it, otherwise the session is
     * still synced.
     */
    fun login(identifier: String, password: String) {
        viewModelScope.launch {
            _isBusy.value = true
            _loginError.value = null
            container.authRepository.login(identifier, password)
                .onSuccess { session ->
                    container.sipRepository.syncCurrentSession(session.session)
                    if (DeviceCompatibility.canStartForegroundService(getApplication())) {
                        SipForegroundService.start(getApplication())
                    }
                }
                .onFailure { throwable ->
                    _loginError.value = throwable.message ?: "Login failed."
                }
            _isBusy.value = false
        }
    }

    fun refreshProfile() {
        viewModelScope.launch {
            container.sipRepository.reloadProfileAndRegister()
        }
    }

    /**
     * Edits the current value, so the cursor position in the stored TextFieldValue decides where
     * the digit goes.
     */
    fun appendDigit(digit: String) {
        _dialInput.value = _dialInput.value.insertAtCursor(digit)
    }

    fun setDialInput(value: TextFieldValue) {
        _dialInput.value = value
    }

    /**
     * Puts the cursor at the end, so "123" gets selection 3..3.
     */
    fun setDialInput(value: String) {
        _dialInput.value = TextFieldValue(
            text = value,
            selection = TextRange(value.length)
        )
    }

    fun backspaceDial() {
        _dialInput.value = _dialInput.value.deleteBackward()
    }

    /**
     * The text is trimmed before the check, so "  " returns without launching anything. A non-null
     * result from sipManager.makeCall is shown as a toast.
     */
    fun makeCall() {
        val destination = _dialInput.value.text.trim()
        if (destination.isBlank()) {
            return
        }
        viewModelScope.launch {
            val toast = container.sipManager.makeCall(destination)
            if (toast != null) {
                _toast.value = toast
            }
        }
    }

    /**
     * The toggles, answer, reject and hangup below call sipManager directly, without a coroutine.
     */
    fun toggleMute() {
        container.sipManager.toggleMute()
    }

    fun toggleHold() {
        container.sipManager.toggleHold()
    }

    fun toggleSpeaker() {
        container.sipManager.toggleSpeaker()
    }

    /**
     * A non-null return from answerIncomingCall is shown as a toast.
     */
    fun answerIncomingCall() {
        container.sipManager.answerIncomingCall()?.let { toast ->
            _toast.value = toast
        }
    }

    fun rejectIncomingCall() {
        container.sipManager.rejectIncomingCall()
    }

    fun hangup() {
        container.sipManager.hangup()
    }

    /**
     * The repository logout suspends and finishes before the service is stopped and the dial pad
     * is cleared.
     */
    fun logout() {
        viewModelScope.launch {
            container.sipRepository.logout()
            SipForegroundService.stop(getApplication())
            _dialInput.value = TextFieldValue("")
        }
    }

    fun consumeToast() {
        _toast.value = null
    }

    /**
     * The defaults describe a logged-out, idle screen. uiState's initial value changes only
     * isBootstrapping.
     */
    data class UiState(
        val isBootstrapping: Boolean = false,
        val isBusy: Boolean = false,
        val isLoggedIn: Boolean = false,
        val userName: String = "",
        val role: String = "",
        val currentBalance: Double? = null,
        val callRate: Double? = null,
        val assignedSipUsername: String = "",
        val sipServer: String = "",
        val sipTransport: String = "",
        val dialInput: TextFieldValue = TextFieldValue(""),
        val registration: SipRegistrationState = SipRegistrationState(),
        val activeCall: ActiveCallState = ActiveCallState(),
        val history: List<CallHistoryEntity> = emptyList(),
        val loginError: String? = null,
        val toastMessage: String? = null,
        val shouldRunForegroundService: Boolean = false,
        val canCall: Boolean = false
    )

    /**
     * This is an intermediate holder for the first combine stage and is not exposed to the UI.
     */
    private data class CoreState(
        val session: SessionSnapshot,
        val registration: SipRegistrationState,
        val activeCall: ActiveCallState,
        val history: List<CallHistoryEntity>,
        val dialInput: TextFieldValue
    )
}
