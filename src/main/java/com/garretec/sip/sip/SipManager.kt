/*
 * Keeps one Linphone Core that registers one SIP account at a time from a list, places, answers
 * and ends calls, and publishes registration and active-call state as StateFlows. Registration
 * callbacks from coreListener drive a registration timeout, retries of the same account and
 * rotation to the next account. Call callbacks update the active-call state, write history rows
 * through the repository, start recording and route every ending through finalizeCall. The
 * listener, the public methods and coroutines on appScope all read and write the same mutable
 * fields, such as the account index, the call start time, the last finalized call id and the saved
 * audio settings. register calls initialize itself, so a core always exists before an account is
 * added if creating it succeeds.
 */
package com.garretec.sip.sip

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import com.garretec.sip.calls.CallRecordingManager
import com.garretec.sip.history.CallHistoryRepository
import com.garretec.sip.storage.SecureSessionStorage
import com.garretec.sip.telecom.SipTelecomRegistrar
import com.garretec.sip.utils.NetworkMonitor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import org.linphone.core.Account
import org.linphone.core.AudioDevice
import org.linphone.core.AuthInfo
import org.linphone.core.Call
import org.linphone.core.Core
import org.linphone.core.CoreListenerStub
import org.linphone.core.Factory
import org.linphone.core.Reason
import org.linphone.core.RegistrationState
import org.linphone.core.TransportType

/**
 * The history repository receives the initial, answered and ended rows for each call. The
 * recording manager prepares call params, starts recording and stops it. The network monitor
 * supplies both the current network type and a stream of changes.
 */
class SipManager(
    private val context: Context,
    private val historyRepository: CallHistoryRepository,
    private val callRecordingManager: CallRecordingManager,
    private val sessionStorage: SecureSessionStorage,
    private val networkMonitor: NetworkMonitor,
) {
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the timers and retries running
     * beside it. Main.immediate starts a launched block at once when the caller is already on the
     * main thread.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Stays null until initialize succeeds, and every method that needs the core returns early
     * while it is null.
     */
    private var core: Core? = null
    /**
     * The account and credentials added most recently, kept so that clearPreviousAccount can
     * remove them and the listener can tell the current account's events apart from stale ones.
     */
    private var account: Account? = null
    private var authInfo: AuthInfo? = null
    private var audioFocusRequest: AudioFocusRequest? = null

    /**
     * At most one pending retry or rotation runs at a time, because the schedulers check isActive
     * before launching. The timeout job is replaced each time it is scheduled.
     */
    private var durationTickerJob: Job? = null
    private var pendingRetryJob: Job? = null
    private var registrationTimeoutJob: Job? = null
    private var pendingRotationJob: Job? = null

    /**
     * Rate per minute passed to the history rows. register keeps the previous value when neither
     * its argument nor the account config supplies one.
     */
    private var currentCallRate: Double? = null
    /**
     * Zero means the current call has not connected yet. The duration holds the last whole second
     * the ticker published.
     */
    private var currentCallStartMillis: Long = 0L
    private var currentCallDurationSeconds: Long = 0L
    /**
     * finalizeCall skips a call id it has already finalized. A single call can reach it from End,
     * from Released and from hangup or reject, and this guard keeps that call to one history
     * update. It is reset when a new call starts.
     */
    private var lastFinalizedCallId: String? = null
    /**
     * The incoming-call state can fire more than once for the same call, through both
     * IncomingReceived and PushIncomingReceived. This id keeps the call from being reported to the
     * telecom registrar twice.
     */
    private var telecomIncomingCallId: String? = null

    private var currentSipUsername: String = ""
    /**
     * The filtered account list and the position of the account now in use. Rotation advances the
     * index modulo the list size.
     */
    private var currentSipAccounts: List<SipAccountConfig> = emptyList()
    private var currentSipAccountIndex: Int = 0
    /**
     * True while the old account is being removed, so the listener ignores the Cleared event that
     * the removal produces.
     */
    private var isSwitchingAccounts: Boolean = false
    private var currentAgentId: Long? = null
    /**
     * Counts consecutive outgoing calls that lasted between 1 and 14 seconds. The third one
     * triggers rotation to the next account.
     */
    private var shortCallCount: Int = 0
    private var networkWatcherStarted = false
    private var currentAgentName: String = ""

    /**
     * The audio mode, speaker and mute values saved before a call changes them. The flag stays
     * true until resetAudioAfterCall puts the saved values back.
     */
    private var callAudioConfigured = false
    private var previousAudioMode = AudioManager.MODE_NORMAL
    private var previousSpeakerphoneOn = false
    private var previousMicrophoneMute = false

    private val _registrationState = MutableStateFlow(SipRegistrationState())
    val registrationState: StateFlow<SipRegistrationState> = _registrationState.asStateFlow()

    private val _activeCallState = MutableStateFlow(ActiveCallState())
    val activeCallState: StateFlow<ActiveCallState> = _activeCallState.asStateFlow()

    /**
     * Set once an outgoing call rings or its media runs. handleAccountRotationAfterCall reads it
     * to treat a call that never rang as a fault of the account.
     */
    private var outgoingCallReachedRinging = false
    /**
     * Set when the last failure message looked like bad credentials. It stops a following Cleared
     * event from retrying the same account.
     */
    private var lastFailureWasAuthentication = false

    /**
     * Receives the core's callbacks and turns them into registration state, call state, history
     * writes and recovery scheduling.
     */
    private val coreListener = object : CoreListenerStub() {
        override fun onAccountRegistrationStateChanged(
            core: Core,
            account: Account,
            state: RegistrationState,
            message: String,
        ) {
            // Clearing the old account while switching to another one is expected and not reported,
            // also when its Cleared comes after the switch.
            if (state == RegistrationState.Cleared && (isSwitchingAccounts || account != this@SipManager.account)) return

            // Each branch runs its side effects before returning the state that is published. For
            // example, a Failed event with the message "403 Forbidden" counts as an authentication
            // failure, so it schedules rotation only. With one account, rotation returns at once,
            // so this event starts no retry.
            _registrationState.value = when (state) {
                RegistrationState.Ok -> {
                    // Success stops the timeout and clears the short-call count, which gives the
                    // newly registered account a fresh count.
                    cancelRegistrationTimeout()
                    shortCallCount = 0
                    lastFailureWasAuthentication = false
                    SipRegistrationState(SipRegistrationStatus.REGISTERED, "Registered")
                }
                RegistrationState.Progress -> {
                    // Each Progress event restarts the 60-second timeout, so the timeout counts
                    // from the latest progress event.
                    scheduleRegistrationTimeout()
                    lastFailureWasAuthentication = false
                    SipRegistrationState(SipRegistrationStatus.REGISTERING, "Registering")
                }
                RegistrationState.Failed -> {
                    cancelRegistrationTimeout()
                    lastFailureWasAuthentication = message.isAuthenticationFailure()
                    // Bad credentials will not succeed on retry, so only another account is tried.
                    if (!lastFailureWasAuthentication) {
                        scheduleRegistrationRecovery()
                    } else {
                        scheduleNextSipAccountRegistration()
                    }
                    SipRegistrationState(
                        SipRegistrationStatus.FAILED,
                        message.ifBlank { "Registration failed" },
                    )
                }
                // Only the current account's Cleared event reaches this branch, and only outside a
                // switch. It is followed by a retry unless an authentication failure came just
                // before it.
                RegistrationState.Cleared -> {
                    cancelRegistrationTimeout()
                    if (!lastFailureWasAuthentication) {
                        scheduleRegistrationRecovery()
                    }
                    SipRegistrationState(SipRegistrationStatus.IDLE, "Unregistered")
                }
                else -> SipRegistrationState(
                    SipRegistrationStatus.IDLE,
                    message.ifBlank { state.name },
                )
            }
        }

        override fun onCallStateChanged(core: Core, call: Call, state: Call.State, message: String) {
            // Prefers the call log id. Otherwise it uses the remote URI, and as a last resort a
            // time-based string.
            val callId = call.callLog?.callId ?: call.remoteAddress?.asStringUriOnly() ?: "call-${System.currentTimeMillis()}"
            // Prefers the remote user part. It then falls back to the URI, then the full address,
            // and finally to "Unknown".
            val remoteNumber = call.remoteAddress?.username
                ?: call.remoteAddress?.asStringUriOnly()
                ?: call.remoteAddress?.asString()
                ?: "Unknown"

            when (state) {
                // Resets the finalize guard and the timers so this new call can be finalized. It
                // then replaces the whole call state, so the speaker is off and mute is cleared.
                Call.State.IncomingReceived, Call.State.PushIncomingReceived -> {
                    lastFinalizedCallId = null
                    currentCallStartMillis = 0L
                    currentCallDurationSeconds = 0L
                    ensureMicrophoneEnabled()
                    _activeCallState.value = ActiveCallState(
                        callId = callId,
                        remoteNumber = remoteNumber,
                        status = ActiveCallStatus.INCOMING,
                        isSpeakerOn = false,
                        isIncoming = true,
                    )
                    if (telecomIncomingCallId != callId) {
                        telecomIncomingCallId = callId
                        SipTelecomRegistrar.addNewIncomingCall(context, remoteNumber)
                    }
                    // The history row is written in the background. An incoming call has no rate
                    // per minute.
                    appScope.launch {
                        historyRepository.createInitialRecord(
                            callId = callId,
                            callType = "incoming",
                            callStatus = "incoming",
                            customerNumber = remoteNumber,
                            sipUsername = currentSipUsername,
                            agentId = currentAgentId,
                            networkType = networkMonitor.currentNetworkType(),
                            ratePerMinute = null,
                        )
                    }
                }

                // The state is copied rather than replaced, so the speaker choice that makeCall
                // published carries into the call and is applied to the audio route.
                Call.State.OutgoingInit, Call.State.OutgoingProgress -> {
                    lastFinalizedCallId = null
                    currentCallStartMillis = 0L
                    outgoingCallReachedRinging = false
                    currentCallDurationSeconds = 0L
                    ensureMicrophoneEnabled()
                    configureAudioForCall(_activeCallState.value.isSpeakerOn)
                    _activeCallState.value = _activeCallState.value.copy(
                        callId = callId,
                        remoteNumber = remoteNumber,
                        status = ActiveCallStatus.CALLING,
                        isMuted = false,
                        isIncoming = false,
                    )
                }

                // Marks the outgoing call as ringing. A failure after this point does not count as
                // an account fault.
                Call.State.OutgoingRinging -> {
                    outgoingCallReachedRinging = true
                    ensureMicrophoneEnabled()
                    configureAudioForCall(_activeCallState.value.isSpeakerOn)
                    _activeCallState.value = _activeCallState.value.copy(
                        callId = callId,
                        remoteNumber = remoteNumber,
                        status = ActiveCallStatus.RINGING,
                    )
                }

                // Running media also counts as reached, because a call can connect without a
                // ringing event first.
                Call.State.StreamsRunning -> {
                    outgoingCallReachedRinging = true
                    ensureMicrophoneEnabled()
                    configureAudioForCall(_activeCallState.value.isSpeakerOn)
                    // The call is "already connected" when it is the same call and it is CONNECTED
                    // or HELD. For example, when the call is held and then resumed, Paused sets
                    // HELD and StreamsRunning fires again. isResuming is then true, so the timer
                    // continues, and no second answered row or recording start happens.
                    val wasConnected = _activeCallState.value.callId == callId && _activeCallState.value.status in listOf(
                        ActiveCallStatus.CONNECTED,
                        ActiveCallStatus.HELD,
                    )
                    // Streams restart after hold/resume; keep the original start time in that case.
                    val isResuming = wasConnected && currentCallStartMillis > 0L
                    
                    if (!isResuming) {
                        currentCallStartMillis = System.currentTimeMillis()
                        currentCallDurationSeconds = 0L
                    }

                    // A fresh connect always starts unmuted.
                    _activeCallState.value = _activeCallState.value.copy(
                        callId = callId,
                        remoteNumber = remoteNumber,
                        status = ActiveCallStatus.CONNECTED,
                        // A resume keeps the mute that routeAudio has just applied to the call.
                        isMuted = isResuming && _activeCallState.value.isMuted,
                        isHeld = false,
                    )

                    if (!isResuming) {
                        appScope.launch {
                            historyRepository.markAnswered(callId = callId, customerNumber = remoteNumber)
                        }
                        startCallRecording(call, callId)
                    }
                    // Runs on both a first connect and a resume. The ticker cancels any previous
                    // ticker itself.
                    startDurationTicker(callId)
                }

                // Local and remote hold look the same here. The status stays HELD until Resuming
                // or StreamsRunning arrives.
                Call.State.Paused, Call.State.Pausing, Call.State.PausedByRemote -> {
                    _activeCallState.value = _activeCallState.value.copy(
                        callId = callId,
                        remoteNumber = remoteNumber,
                        status = ActiveCallStatus.HELD,
                        isHeld = true,
                    )
                }

                // Marks the call CONNECTED before media restarts, so the next StreamsRunning
                // treats the call as a resume.
                Call.State.Resuming -> {
                    _activeCallState.value = _activeCallState.value.copy(
                        callId = callId,
                        remoteNumber = remoteNumber,
                        status = ActiveCallStatus.CONNECTED,
                        isHeld = false,
                    )
                }

                // An Error always counts as failed, and a call still INCOMING when it ends counts
                // as missed. End followed by Released reaches finalizeCall twice, and the second
                // time is skipped by call id.
                Call.State.End, Call.State.Released, Call.State.Error -> {
                    val finalStatus = when {
                        state == Call.State.Error -> "failed"
                        _activeCallState.value.status == ActiveCallStatus.INCOMING -> "missed"
                        _activeCallState.value.status == ActiveCallStatus.FAILED -> "failed"
                        else -> "ended"
                    }
                    finalizeCall(callId, remoteNumber, finalStatus, call)
                }

                else -> Unit
            }
        }
    }

    /**
     * Safe to call more than once: it does nothing while a core exists. If creation fails, core
     * stays null and the next call tries again. The core iterates by itself, and it starts with
     * network reachability taken from the current network type. The network watcher starts only
     * after the core is created.
     */
    fun initialize() {
        if (core != null) return
        runCatching {
            val factory = Factory.instance()
            factory.setDebugMode(true, "ExampleSip")
            factory.createCore(null, null, context).apply {
                setAutoIterateEnabled(true)
                addListener(coreListener)
                setNetworkReachable(networkMonitor.currentNetworkType() != "offline")
                start()
            }
        }.onSuccess { createdCore ->
            core = createdCore
            watchNetworkChanges()
        }.onFailure { throwable ->
            Log.e(TAG, "SIP core initialization failed.", throwable)
            _registrationState.value = SipRegistrationState(
                SipRegistrationStatus.FAILED,
                throwable.message ?: "SIP initialization failed",
            )
        }
    }

    /**
     * Drops configs that lack a username, password or server. It also keeps only the first of any
     * entries with the same username, server and domain. For example, two entries for user u on
     * server s with no domain collapse into one.
     */
    suspend fun registerAccounts(
        sipConfigs: List<SipAccountConfig>,
        agentId: Long?,
        agentName: String,
        callRate: Double? = null,
    ) {
        val accounts = sipConfigs
            .filter { it.sipUsername.isNotBlank() && it.sipPassword.isNotBlank() && it.sipServer.isNotBlank() }
            .distinctBy { "${it.sipUsername}|${it.sipServer}|${it.sipDomain.orEmpty()}" }
        
        // Same accounts and agent with a registration already under way: nothing to do.
        if (currentSipAccounts == accounts && currentAgentId == agentId && currentAgentName == agentName && 
            _registrationState.value.status in listOf(SipRegistrationStatus.REGISTERING, SipRegistrationStatus.REGISTERED)) {
            return
        }
        
        // A new list always starts from its first account with fresh rotation and failure state.
        currentSipAccounts = accounts
        currentSipAccountIndex = 0
        shortCallCount = 0
        currentAgentId = agentId
        currentAgentName = agentName
        lastFailureWasAuthentication = false

        // An empty list sets NO_SIP_ASSIGNED and returns without calling register.
        if (accounts.isEmpty()) {
            setNoSipAssigned()
            return
        }

        register(currentSipAccounts.first(), agentId, agentName, callRate)
    }

    /**
     * Replaces whatever account is registered with this config, or reports why it cannot. The
     * outcome arrives later through coreListener.
     */
    suspend fun register(
        sipConfig: SipAccountConfig,
        agentId: Long?,
        agentName: String,
        callRate: Double? = null,
    ) {
        initialize()
        
        currentSipUsername = sipConfig.sipUsername
        // The explicit argument wins, then the config's rate, then the rate kept from before. For
        // example, null with a config rate of 0.5 gives 0.5.
        currentCallRate = callRate ?: sipConfig.callRate ?: currentCallRate
        currentAgentId = agentId
        currentAgentName = agentName

        // The status check runs before the completeness check. It runs after the username has been
        // recorded, so history rows still carry the username.
        if (sipConfig.status.isExplicitlyInactive()) {
            setSipInactive()
            return
        }

        if (sipConfig.sipUsername.isBlank() || sipConfig.sipPassword.isBlank() || sipConfig.sipServer.isBlank()) {
            _registrationState.value = SipRegistrationState(
                SipRegistrationStatus.FAILED,
                "Assigned SIP account is incomplete.",
            )
            return
        }

        // Stops here while offline. The network watcher schedules recovery once the network comes
        // back.
        if (networkMonitor.currentNetworkType() == "offline") {
            _registrationState.value = SipRegistrationState(
                SipRegistrationStatus.NETWORK_DISCONNECTED,
                "Network disconnected",
            )
            return
        }

        // If initialize failed, the FAILED state it published is left in place.
        val activeCore = core ?: return

        _registrationState.value = SipRegistrationState(SipRegistrationStatus.REGISTERING, "Registering")
        lastFailureWasAuthentication = false
        cancelRegistrationTimeout()

        // While the old account is removed, its Cleared event is ignored because of this flag. A
        // Cleared that arrives late is ignored too, because the listener compares against the new
        // account.
        isSwitchingAccounts = true
        clearPreviousAccount(activeCore)

        val factory = Factory.instance()
        // Uses the domain when it is set, otherwise the server. A user u with a blank domain on
        // server s gives the identity sip:u@s.
        val domain = sipConfig.sipDomain.takeIf { !it.isNullOrBlank() } ?: sipConfig.sipServer
        val identityAddress = factory.createAddress("sip:${sipConfig.sipUsername}@$domain")
        // An unusable identity counts as a failure. With several accounts, recovery moves on to
        // the next one.
        if (identityAddress == null) {
            isSwitchingAccounts = false
            _registrationState.value = SipRegistrationState(SipRegistrationStatus.FAILED, "Invalid SIP identity")
            scheduleRegistrationRecovery()
            return
        }
        identityAddress.displayName = agentName.ifBlank { sipConfig.sipUsername }

        val serverAddress = factory.createAddress("sip:${sipConfig.sipServer}")
        if (serverAddress == null) {
            isSwitchingAccounts = false
            _registrationState.value = SipRegistrationState(SipRegistrationStatus.FAILED, "Invalid SIP server")
            scheduleRegistrationRecovery()
            return
        }
        // The transport goes on the server address, and unknown strings fall back to UDP.
        serverAddress.transport = sipConfig.sipTransport.toTransportType()

        val accountParams = activeCore.createAccountParams().apply {
            this.identityAddress = identityAddress
            this.serverAddress = serverAddress
            setRegisterEnabled(true)
            // The proxy becomes the only route when its string parses into an address.
            if (!sipConfig.outboundProxy.isNullOrBlank()) {
                factory.createAddress(sipConfig.outboundProxy!!)?.let { setRoutesAddresses(arrayOf(it)) }
            }
            setOutboundProxyEnabled(!sipConfig.outboundProxy.isNullOrBlank())
        }

        // The arguments are username, user id, password, ha1, realm and domain. Realm is left
        // null, so the credentials are keyed by the domain only.
        authInfo = factory.createAuthInfo(
            sipConfig.sipUsername,
            null,
            sipConfig.sipPassword,
            null,
            null,
            domain,
        )
        authInfo?.let(activeCore::addAuthInfo)

        // Adding the account with registration enabled starts the REGISTER. Progress and the
        // result come back through onAccountRegistrationStateChanged.
        account = activeCore.createAccount(accountParams)
        activeCore.addAccount(account!!)
        activeCore.defaultAccount = account
        
        isSwitchingAccounts = false
        
        // This has an effect only with more than one account, because the scheduler returns
        // otherwise.
        scheduleRegistrationTimeout()
    }

    /**
     * Only the published state changes. The core and its accounts are left as they are.
     */
    fun setNoSipAssigned() {
        _registrationState.value = SipRegistrationState(
            SipRegistrationStatus.NO_SIP_ASSIGNED,
            "No SIP account assigned",
        )
    }

    fun setSipInactive() {
        _registrationState.value = SipRegistrationState(
            SipRegistrationStatus.SIP_INACTIVE,
            "Assigned SIP account is inactive",
        )
    }

    /**
     * Returns null when the call was started, otherwise a message. The core, registration and
     * microphone permission are checked in that order before any audio changes.
     */
    suspend fun makeCall(number: String): String? {
        val activeCore = core ?: return "SIP core is not initialized."
        if (_registrationState.value.status != SipRegistrationStatus.REGISTERED) return "SIP is not registered."
        if (!hasMicrophonePermission()) return "Microphone permission is required for calling."

        // The audio is set up before the address is parsed, so every early return after this point
        // resets it.
        ensureMicrophoneEnabled()
        configureAudioForCall(_activeCallState.value.isSpeakerOn)

        // interpretUrl resolves plain numbers against the default account. Otherwise a raw sip:
        // address is tried.
        val address = activeCore.interpretUrl(number)
            ?: Factory.instance().createAddress("sip:$number")
            ?: return "Invalid destination number.".also { resetAudioAfterCall() }

        // No call log exists yet, so recording is prepared under the URI. The id is rebound once
        // the call exists.
        val prospectiveCallId = address.asStringUriOnly()
        val params = callRecordingManager.prepareRecordingParams(
            core = activeCore,
            call = null,
            callId = prospectiveCallId,
            localUsername = currentSipUsername,
            remoteUsername = number,
        )
        // Fall back to a plain invite when recording params are unavailable or rejected.
        val call = (if (params != null) activeCore.inviteAddressWithParams(address, params) else null)
            ?: activeCore.inviteAddress(address)
            ?: run {
                callRecordingManager.discardPreparedRecording()
                resetAudioAfterCall()
                return "Failed to start call."
            }

        // Moves the prepared recording over to the real call log id when the core supplies one.
        val callId = call.callLog?.callId ?: prospectiveCallId
        callRecordingManager.bindCallId(callId)

        // The call state is published before the history row is written, since this function
        // suspends until the write returns and the call may ring or end meanwhile.
        _activeCallState.value = ActiveCallState(
            callId = callId,
            remoteNumber = number,
            status = ActiveCallStatus.CALLING,
            isMuted = false,
            isSpeakerOn = audioManager.isSpeakerphoneOn,
            isIncoming = false,
        )

        // This suspends until the row is stored. It is written with the current rate per minute.
        historyRepository.createInitialRecord(
            callId = callId,
            callType = "outgoing",
            callStatus = "calling",
            customerNumber = number,
            sipUsername = currentSipUsername,
            agentId = currentAgentId,
            networkType = networkMonitor.currentNetworkType(),
            ratePerMinute = currentCallRate,
        )

        return null
    }

    /**
     * Returns null on success, otherwise a message. The current call is assumed to be the ringing
     * one. The ringtone is stopped before accepting.
     */
    fun answerIncomingCall(): String? {
        if (!hasMicrophonePermission()) return "Microphone permission is required for calling."
        val activeCore = core ?: return "SIP core is not initialized."
        val call = activeCore.currentCall ?: return "No incoming call is active."
        SipForegroundService.stopRingtone(context)
        ensureMicrophoneEnabled()
        configureAudioForCall(_activeCallState.value.isSpeakerOn)
        val params = callRecordingManager.prepareRecordingParams(
            core = activeCore,
            call = call,
            callId = _activeCallState.value.callId,
            localUsername = currentSipUsername,
            remoteUsername = _activeCallState.value.remoteNumber,
        )

        // An accept status of 0 means success. Any other status, or an exception, discards the
        // prepared recording.
        return runCatching {
            if (params != null) call.acceptWithParams(params) else call.accept()
        }.fold(
            onSuccess = { status -> if (status == 0) null else {
                callRecordingManager.discardPreparedRecording()
                "Failed to answer incoming call."
            } },
            onFailure = {
                callRecordingManager.discardPreparedRecording()
                it.message ?: "Failed to answer incoming call."
            },
        )
    }

    /**
     * Finalizes from the published state first, so an INCOMING call is recorded as missed. The End
     * callback for the same id is then skipped.
     */
    fun rejectIncomingCall() {
        maybeFinalizeActiveCall()
        SipForegroundService.stopRingtone(context)
        core?.currentCall?.decline(Reason.Declined)
    }

    /**
     * Passing the live call lets finalizeCall stop recording on it before it is terminated. With
     * no current call, every call on the core is terminated.
     */
    fun hangup() {
        maybeFinalizeActiveCall(core?.currentCall)
        val activeCore = core
        val call = activeCore?.currentCall
        if (call != null) {
            call.terminate()
        } else {
            activeCore?.terminateAllCalls()
        }
    }

    /**
     * Mutes the call itself when there is one, otherwise the core microphone. The system
     * microphone mute follows in both cases.
     */
    fun toggleMute() {
        val activeCore = core ?: return
        val shouldMute = !_activeCallState.value.isMuted
        val call = activeCore.currentCall
        if (call != null) {
            call.microphoneMuted = shouldMute
        } else {
            activeCore.setMicEnabled(!shouldMute)
        }
        audioManager.isMicrophoneMute = shouldMute
        _activeCallState.value = _activeCallState.value.copy(isMuted = shouldMute)
    }

    /**
     * The held flag flips right away. The listener then sets HELD or CONNECTED as the core reports
     * pause and resume.
     */
    fun toggleHold() {
        val activeCore = core ?: return
        val call = activeCore.currentCall ?: return
        val shouldHold = !_activeCallState.value.isHeld

        if (shouldHold) {
            call.pause()
        } else {
            call.resume()
        }

        _activeCallState.value = _activeCallState.value.copy(isHeld = shouldHold)
    }

    /**
     * The toggle follows the system speakerphone state rather than the published flag, so the two
     * cannot drift apart across presses.
     */
    fun toggleSpeaker() {
        val shouldEnableSpeaker = !audioManager.isSpeakerphoneOn
        routeAudio(shouldEnableSpeaker)
        audioManager.isSpeakerphoneOn = shouldEnableSpeaker
        _activeCallState.value = _activeCallState.value.copy(isSpeakerOn = shouldEnableSpeaker)
    }

    /**
     * Cancels every pending timer and retry first, so nothing registers again afterwards. When
     * clearPersisted is false, the username, rate and agent are kept.
     */
    fun unregister(clearPersisted: Boolean) {
        cancelRegistrationTimeout()
        pendingRotationJob?.cancel()
        pendingRotationJob = null
        pendingRetryJob?.cancel()
        pendingRetryJob = null
        currentSipAccounts = emptyList()
        currentSipAccountIndex = 0
        shortCallCount = 0
        outgoingCallReachedRinging = false
        lastFailureWasAuthentication = false
        isSwitchingAccounts = true

        resetAudioAfterCall()

        // The flag set just before, together with account becoming null, makes the listener ignore
        // the resulting Cleared events.
        core?.let { clearPreviousAccount(it) }
        
        isSwitchingAccounts = false

        if (clearPersisted) {
            currentSipUsername = ""
            currentCallRate = null
            currentAgentId = null
            currentAgentName = ""
        }
        _registrationState.value = SipRegistrationState(SipRegistrationStatus.IDLE, "Unregistered")
        _activeCallState.value = ActiveCallState()
    }

    /**
     * Removes the tracked account and credentials, then every credential and account left on the
     * core. Only the account added next remains.
     */
    private fun clearPreviousAccount(activeCore: Core) {
        account?.let { activeCore.removeAccount(it) }
        authInfo?.let { activeCore.removeAuthInfo(it) }
        activeCore.authInfoList.forEach { activeCore.removeAuthInfo(it) }
        activeCore.clearAccounts()
        account = null
        authInfo = null
    }

    /**
     * Starts at most once. Going offline cancels the timeout and shows the disconnected state. A
     * reachable network triggers recovery when there are accounts, no call is active, and the
     * account is neither registered nor registering.
     */
    private fun watchNetworkChanges() {
        if (networkWatcherStarted) return
        networkWatcherStarted = true

        appScope.launch {
            networkMonitor.networkType.collectLatest { networkType ->
                core?.setNetworkReachable(networkType != "offline")
                if (networkType == "offline") {
                    cancelRegistrationTimeout()
                    _registrationState.value = SipRegistrationState(
                        SipRegistrationStatus.NETWORK_DISCONNECTED,
                        "Network disconnected",
                    )
                } else if (currentSipAccounts.isNotEmpty() && core?.currentCall == null &&
                    _registrationState.value.status !in listOf(SipRegistrationStatus.REGISTERED, SipRegistrationStatus.REGISTERING)
                ) {
                    scheduleRegistrationRecovery()
                }
            }
        }
    }

    /**
     * Ticks once a second while this call is CONNECTED or HELD, and publishes the duration only
     * when the whole second changes. If the core reports no current call on three checks in a row,
     * about two seconds apart end to end, the loop stops. A call still showing as connected is
     * then finalized as ended.
     */
    private fun startDurationTicker(callId: String) {
        durationTickerJob?.cancel()
        durationTickerJob = appScope.launch {
            var missingCallTicks = 0
            while (_activeCallState.value.callId == callId && _activeCallState.value.status in listOf(
                    ActiveCallStatus.CONNECTED,
                    ActiveCallStatus.HELD,
                )
            ) {
                // If no start time was recorded, timing starts from this tick.
                if (currentCallStartMillis <= 0L) {
                    currentCallStartMillis = System.currentTimeMillis()
                }
                val elapsedSeconds = ((System.currentTimeMillis() - currentCallStartMillis) / 1000L).coerceAtLeast(0L)
                if (elapsedSeconds != currentCallDurationSeconds) {
                    currentCallDurationSeconds = elapsedSeconds
                    _activeCallState.value = _activeCallState.value.copy(durationSeconds = elapsedSeconds)
                }
                
                // Stop ticking once the core has reported no current call for three consecutive seconds.
                if (core?.currentCall == null) {
                    missingCallTicks += 1
                    if (missingCallTicks >= 3) break
                } else {
                    missingCallTicks = 0
                }
                delay(1_000)
            }
            if (core?.currentCall == null &&
                _activeCallState.value.callId == callId &&
                _activeCallState.value.status in listOf(ActiveCallStatus.CONNECTED, ActiveCallStatus.HELD)
            ) {
                finalizeCall(
                    callId = callId,
                    remoteNumber = _activeCallState.value.remoteNumber,
                    finalStatus = "ended",
                )
            }
        }
    }

    /**
     * Runs once per call id. It stops the ticker and recording and restores audio. It then writes
     * the ended row, publishes ENDED or FAILED, and clears the state to idle later.
     */
    private fun finalizeCall(callId: String, remoteNumber: String, finalStatus: String, call: Call? = null) {
        if (lastFinalizedCallId == callId) return
        lastFinalizedCallId = callId
        durationTickerJob?.cancel()
        durationTickerJob = null
        val elapsedSeconds = if (currentCallStartMillis > 0L) {
            ((System.currentTimeMillis() - currentCallStartMillis) / 1000L).coerceAtLeast(0L)
        } else {
            0L
        }
        // The largest of the three values is used. For example, a ticker value of 64 and a wall
        // clock of 65,400 ms since the start give 65 seconds.
        val durationSeconds = currentCallDurationSeconds
            .coerceAtLeast(_activeCallState.value.durationSeconds)
            .coerceAtLeast(elapsedSeconds)
        // Read before the state is overwritten below, because rotation needs the call's direction
        // and whether it rang.
        val wasIncoming = _activeCallState.value.isIncoming
        val callEverRang = outgoingCallReachedRinging
        // Recording is stopped before the audio is reset and the call fields are cleared.
        val recordingResult = callRecordingManager.stopRecording(call)
        resetAudioAfterCall()
        SipForegroundService.stopRingtone(context)
        currentCallStartMillis = 0L
        currentCallDurationSeconds = 0L
        telecomIncomingCallId = null

        appScope.launch {
            historyRepository.markEnded(
                callId = callId,
                status = finalStatus,
                customerNumber = remoteNumber,
                durationSeconds = durationSeconds,
                fallbackRatePerMinute = currentCallRate,
                recordingFilePath = recordingResult.filePath,
                recordingMimeType = recordingResult.mimeType,
            )
        }

        _activeCallState.value = _activeCallState.value.copy(
            callId = callId,
            remoteNumber = remoteNumber,
            status = if (finalStatus == "failed") ActiveCallStatus.FAILED else ActiveCallStatus.ENDED,
            isMuted = false,
            isHeld = false,
            durationSeconds = durationSeconds,
        )

        // Keep the ended state visible briefly before resetting to idle.
        appScope.launch {
            // The reset to idle is skipped if another call is live, or if the state now shows a
            // different number or a non-ended status.
            delay(1_500)
            if (core?.currentCall == null &&
                _activeCallState.value.remoteNumber == remoteNumber &&
                _activeCallState.value.status in listOf(ActiveCallStatus.ENDED, ActiveCallStatus.FAILED)
            ) {
                _activeCallState.value = ActiveCallState()
            }
        }

        handleAccountRotationAfterCall(
            isIncoming = wasIncoming,
            callEverRang = callEverRang,
            finalStatus = finalStatus,
            durationSeconds = durationSeconds,
        )

        // Cleared last; rotation above has already received its value.
        outgoingCallReachedRinging = false
    }

    /**
     * Does nothing when no call is shown. Unlike the listener, it maps only INCOMING to missed and
     * FAILED to failed, and everything else ends as ended.
     */
    private fun maybeFinalizeActiveCall(call: Call? = null) {
        val callId = _activeCallState.value.callId
        val remoteNumber = _activeCallState.value.remoteNumber
        if (callId.isNullOrBlank() || remoteNumber.isNullOrBlank()) return

        val finalStatus = when (_activeCallState.value.status) {
            ActiveCallStatus.INCOMING -> "missed"
            ActiveCallStatus.FAILED -> "failed"
            else -> "ended"
        }

        finalizeCall(callId, remoteNumber, finalStatus, call)
    }

    // Outgoing calls that never ring, or repeated very short calls, move to the next SIP account.
    private fun handleAccountRotationAfterCall(
        isIncoming: Boolean,
        callEverRang: Boolean,
        finalStatus: String,
        durationSeconds: Long,
    ) {
        // Incoming calls never cause rotation, and with one account there is nothing to rotate to.
        if (isIncoming || currentSipAccounts.size <= 1) return

        // An outgoing call that never rang, whether it failed or simply ended, moves on to the
        // next account at once.
        if (!callEverRang && finalStatus in listOf("failed", "ended")) {
            scheduleNextSipAccountRegistration()
            return
        }

        // For example, calls of 5, 8 and 3 seconds rotate on the third and reset the count. A
        // 0-second call leaves the count as it is, and a call of 15 seconds or more clears it.
        if (durationSeconds in 1..14) {
            shortCallCount += 1
            if (shortCallCount >= 3) {
                shortCallCount = 0
                scheduleNextSipAccountRegistration()
            }
        } else if (durationSeconds >= 15) {
            shortCallCount = 0
        }
    }

    /**
     * Used only with several accounts. If the account is still not REGISTERED 60 seconds after the
     * last Progress, recovery moves to the next account.
     */
    private fun scheduleRegistrationTimeout() {
        cancelRegistrationTimeout()
        if (currentSipAccounts.size <= 1) return
        registrationTimeoutJob = appScope.launch {
            delay(60_000)
            if (_registrationState.value.status != SipRegistrationStatus.REGISTERED) {
                scheduleRegistrationRecovery()
            }
        }
    }

    private fun cancelRegistrationTimeout() {
        registrationTimeoutJob?.cancel()
        registrationTimeoutJob = null
    }

    /**
     * With one account it retries the same account, with several it rotates, and with none it does
     * nothing.
     */
    private fun scheduleRegistrationRecovery() {
        if (currentSipAccounts.isEmpty()) return
        if (currentSipAccounts.size == 1) {
            scheduleSameSipRetry()
        } else {
            scheduleNextSipAccountRegistration()
        }
    }

    /**
     * Only one retry can be pending at a time. While offline or during a call, the job ends
     * without retrying. The reference is cleared before register, so a failure reported afterwards
     * can schedule a new retry.
     */
    private fun scheduleSameSipRetry() {
        if (pendingRetryJob?.isActive == true) return
        pendingRetryJob = appScope.launch {
            if (networkMonitor.currentNetworkType() == "offline") return@launch
            if (core?.currentCall != null) return@launch
            delay(5_000)
            pendingRetryJob = null
            register(currentSipAccounts.first(), currentAgentId, currentAgentName, currentCallRate)
        }
    }

    /**
     * Does nothing during a call or while another rotation is pending. For example, with 3
     * accounts, index 2 wraps to 0. The self-index check cannot match here, because single-account
     * lists return earlier.
     */
    private fun scheduleNextSipAccountRegistration() {
        if (currentSipAccounts.size <= 1) return
        if (pendingRotationJob?.isActive == true) return
        pendingRotationJob = appScope.launch {
            if (core?.currentCall != null) return@launch
            val nextIndex = (currentSipAccountIndex + 1) % currentSipAccounts.size
            if (nextIndex == currentSipAccountIndex) return@launch
            currentSipAccountIndex = nextIndex
            shortCallCount = 0
            pendingRotationJob = null
            register(currentSipAccounts[currentSipAccountIndex], currentAgentId, currentAgentName, currentCallRate)
        }
    }

    /**
     * Later calls within the same call, such as ringing and StreamsRunning, reapply the mode and
     * speaker without overwriting the saved values.
     */
    private fun configureAudioForCall(enableSpeaker: Boolean) {
        // Remember the audio settings only once per call so they can be restored afterwards.
        if (!callAudioConfigured) {
            previousAudioMode = audioManager.mode
            previousSpeakerphoneOn = audioManager.isSpeakerphoneOn
            previousMicrophoneMute = audioManager.isMicrophoneMute
            requestAudioFocus()
            callAudioConfigured = true
        }

        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        audioManager.isMicrophoneMute = false
        audioManager.isSpeakerphoneOn = enableSpeaker
        routeAudio(enableSpeaker)
        ensureMicrophoneEnabled()
    }

    /**
     * A failed start is only logged; the call goes on without recording.
     */
    private fun startCallRecording(call: Call, callId: String) {
        callRecordingManager.bindCallId(callId)
        val started = callRecordingManager.startRecording(call)
        if (!started) {
            Log.w(TAG, "Call recording could not be started for $callId")
        }
    }

    /**
     * Does nothing without a live call. It picks the first playback device of the wanted type and
     * leaves the output unchanged when there is none. It then reapplies the published mute to the
     * call.
     */
    private fun routeAudio(enableSpeaker: Boolean) {
        val activeCore = core ?: return
        val activeCall = activeCore.currentCall ?: return
        val targetType = if (enableSpeaker) AudioDevice.Type.Speaker else AudioDevice.Type.Earpiece
        activeCore.audioDevices.firstOrNull { device ->
            device.type == targetType && device.hasCapability(AudioDevice.Capabilities.CapabilityPlay)
        }?.let(activeCall::setOutputAudioDevice)
        activeCall.microphoneMuted = _activeCallState.value.isMuted
    }

    /**
     * Does nothing unless configureAudioForCall saved values, so repeated calls restore only once.
     */
    private fun resetAudioAfterCall() {
        if (!callAudioConfigured) return
        core?.setMicEnabled(true)
        audioManager.isSpeakerphoneOn = previousSpeakerphoneOn
        audioManager.isMicrophoneMute = previousMicrophoneMute
        audioManager.mode = previousAudioMode
        abandonAudioFocus()
        callAudioConfigured = false
    }

    /**
     * Requests transient focus for voice communication and ignores the result. From Android O on,
     * the request is kept so the same object can be abandoned.
     */
    private fun requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(),
                )
                .setAcceptsDelayedFocusGain(false)
                .setOnAudioFocusChangeListener { }
                .build()
            audioManager.requestAudioFocus(request)
            audioFocusRequest = request
        } else {
            @Suppress("DEPRECATION")
            audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        }
    }

    /**
     * Releases the focus taken by requestAudioFocus, using the API that matches the Android
     * version.
     */
    private fun abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest?.let(audioManager::abandonAudioFocusRequest)
            audioFocusRequest = null
        } else {
            @Suppress("DEPRECATION")
            audioManager.abandonAudioFocus(null)
        }
    }

    /**
     * Does nothing while the core is null.
     */
    private fun ensureMicrophoneEnabled() {
        core?.setMicEnabled(true)
    }

    private fun hasMicrophonePermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    /**
     * Matching ignores case, so "tls" gives TLS. Blank or unknown values give UDP.
     */
    private fun String.toTransportType(): TransportType =
        when (uppercase()) {
            "DTLS" -> TransportType.Dtls
            "TCP" -> TransportType.Tcp
            "TLS" -> TransportType.Tls
            else -> TransportType.Udp
        }

    /**
     * Null is not inactive. The value is trimmed and lowercased, then matched against the set, so
     * " Suspended " and "0" count as inactive and "active" does not.
     */
    private fun String?.isExplicitlyInactive(): Boolean {
        val value = this?.trim()?.lowercase() ?: return false
        return value in setOf("suspended", "blocked", "0", "inactive", "false", "disabled", "deleted")
    }

    /**
     * Matches substrings of the trimmed, lowercased message. For example, "403 Forbidden" contains
     * "forbidden" and counts as an authentication failure. A null message does not count.
     */
    private fun String?.isAuthenticationFailure(): Boolean {
        val value = this?.trim()?.lowercase() ?: return false
        return "authentication failed" in value ||
            "auth failed" in value ||
            "wrong password" in value ||
            "bad credentials" in value ||
            "invalid password" in value ||
            "forbidden" in value ||
            "unauthorized" in value
    }

    /**
     * Holds the log tag used by the error and warning logs.
     */
    companion object {
        private const val TAG = "SipManager"
    }
}
