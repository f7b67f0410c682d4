/*
 * Runs SIP as an Android foreground service and mirrors SIP state into notifications. On creation
 * it sets up channels, goes foreground with a status notification, then collects two repository
 * flows: registration messages refresh the status notification, and the active call state drives
 * the ringtone and the incoming call notification. Notification buttons and the companion helpers
 * send intents back into onStartCommand, which handles answer, reject, stop and stop_ring; any
 * other start re-syncs SIP with the current auth session. The ringtone player is shared by the
 * call collector and those action handlers, and stopIncomingAlert is the one place that releases
 * it.
 */
package com.garretec.sip.sip

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import com.garretec.sip.MainActivity
import com.garretec.sip.R
import com.garretec.sip.SipApplication
import com.garretec.sip.ui.incoming.IncomingCallActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class SipForegroundService : Service() {
    /**
     * Main.immediate keeps the collectors on the main thread, the same thread as the service
     * callbacks, so ringtonePlayer and currentIncomingCallId are touched from one thread.
     * SupervisorJob stops a failure in one collector from cancelling the other.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var ringtonePlayer: MediaPlayer? = null
    /**
     * Call id that is ringing now, so repeated INCOMING emissions for the same call do not restart
     * the alert.
     */
    private var currentIncomingCallId: String? = null

    private val container by lazy { (application as SipApplication).container }
    private val notificationManager by lazy {
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    override fun onCreate() {
        super.onCreate()
        createChannels()
        try {
            // startForeground must run soon after startForegroundService. If it throws, the
            // service stops itself and returns before any collector is launched.
            startForeground(NOTIFICATION_ID, buildStatusNotification("Starting SIP service"))
        } catch (throwable: Throwable) {
            Log.w(TAG, "Foreground start failed; stopping service for compatibility.", throwable)
            stopSelf()
            return
        }

        scope.launch {
            // Each registration state replaces the text of the ongoing status notification under
            // the same id.
            container.sipRepository.registrationState.collectLatest { state ->
                notificationManager.notify(NOTIFICATION_ID, buildStatusNotification(state.message))
            }
        }

        scope.launch {
            container.sipRepository.activeCallState.collectLatest { state ->
                if (state.status == ActiveCallStatus.INCOMING) {
                    // Example: INCOMING for call A, then INCOMING for A again, rings once.
                    // INCOMING for call B starts the alert again, but playRingtone returns early
                    // if the player is still playing.
                    if (currentIncomingCallId != state.callId) {
                        currentIncomingCallId = state.callId
                        startIncomingAlert(state.remoteNumber)
                    }
                    // Reposted on every INCOMING emission, so the number shown follows the latest
                    // state.
                    notificationManager.notify(
                        INCOMING_NOTIFICATION_ID,
                        buildIncomingCallNotification(state.remoteNumber),
                    )
                } else {
                    // Clearing the id lets a later INCOMING with the same id alert again.
                    currentIncomingCallId = null
                    stopIncomingAlert()
                    notificationManager.cancel(INCOMING_NOTIFICATION_ID)
                }
            }
        }
    }

    /**
     * Every branch returns START_STICKY. After the system kills the service it is recreated with a
     * null intent, which falls through to the session re-sync.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> {
                stopIncomingAlert()
                // STOP_FOREGROUND_REMOVE also removes the status notification before the service
                // stops.
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return START_STICKY
            }
            ACTION_STOP_RING -> {
                stopIncomingAlert()
                return START_STICKY
            }
            ACTION_ANSWER -> {
                stopIncomingAlert()
                // Failures while answering are logged. The rejection below is not wrapped, so its
                // exceptions still propagate.
                runCatching { container.sipManager.answerIncomingCall() }
                    .onFailure { Log.w(TAG, "Answering the incoming call failed.", it) }
                return START_STICKY
            }
            ACTION_REJECT -> {
                stopIncomingAlert()
                container.sipManager.rejectIncomingCall()
                return START_STICKY
            }
        }
        // Any other start re-syncs SIP with the current session.
        scope.launch {
            // Reads the session value once, at the time the coroutine runs. Later session changes
            // are not followed here.
            val session = container.authRepository.session.value
            container.sipRepository.syncCurrentSession(session)
        }
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        stopIncomingAlert()
        scope.cancel()
        super.onDestroy()
    }

    private fun buildStatusNotification(message: String): Notification {
        val openIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request codes 1 to 4 keep each PendingIntent in this file separate. FLAG_UPDATE_CURRENT
        // replaces the extras of an existing one.
        val pendingIntent = PendingIntent.getActivity(
            this,
            1,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        return NotificationCompat.Builder(this, CHANNEL_SIP)
            .setSmallIcon(R.drawable.ic_notification_phone)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(message)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    private fun buildIncomingCallNotification(number: String): Notification {
        val fullScreenIntent = buildIncomingCallPendingIntent(number)

        // The answer and reject buttons target this service, so their handling ends in
        // onStartCommand.
        val answerIntent = Intent(this, SipForegroundService::class.java).apply {
            action = ACTION_ANSWER
        }
        val answerPendingIntent = PendingIntent.getService(
            this,
            3,
            answerIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val rejectIntent = Intent(this, SipForegroundService::class.java).apply {
            action = ACTION_REJECT
        }
        val rejectPendingIntent = PendingIntent.getService(
            this,
            4,
            rejectIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // A blank number falls back to the localized incoming call label for the caller name. The
        // content text still shows the raw number.
        val caller = Person.Builder()
            .setName(number.ifBlank { getString(R.string.notification_incoming_call) })
            .setImportant(true)
            .build()

        // CallStyle takes the reject and answer intents for its buttons. The same full screen
        // intent serves as the tap action, so both open IncomingCallActivity.
        return NotificationCompat.Builder(this, CHANNEL_CALLS)
            .setSmallIcon(R.drawable.ic_notification_phone)
            .setContentTitle(getString(R.string.notification_incoming_call))
            .setContentText(number)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setStyle(
                NotificationCompat.CallStyle.forIncomingCall(
                    caller,
                    rejectPendingIntent,
                    answerPendingIntent,
                ),
            )
            .setColorized(true)
            .setOngoing(true)
            .setAutoCancel(true)
            .setContentIntent(fullScreenIntent)
            .setFullScreenIntent(fullScreenIntent, true)
            .build()
    }

    private fun startIncomingAlert(number: String) {
        playRingtone()
        notificationManager.notify(
            INCOMING_NOTIFICATION_ID,
            buildIncomingCallNotification(number),
        )
    }

    /**
     * Request code 2 with FLAG_UPDATE_CURRENT means the newest number overwrites the
     * incoming_number extra of an earlier pending intent.
     */
    private fun buildIncomingCallPendingIntent(number: String): PendingIntent {
        val incomingIntent = Intent(this, IncomingCallActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
            putExtra("incoming_number", number)
        }
        return PendingIntent.getActivity(
            this,
            2,
            incomingIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun playRingtone() {
        // Guard against stacking a second looping player while one is still playing.
        if (ringtonePlayer?.isPlaying == true) {
            return
        }
        // Falls back to the default notification sound when no default ringtone is set.
        val ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // MediaPlayer.create returns null when it cannot prepare the URI; the alert then stays
        // silent.
        val player = MediaPlayer.create(this, ringtoneUri) ?: return
        player.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build(),
        )
        player.isLooping = true
        // On a playback error the player is released, and returning true marks the error as
        // handled. ringtonePlayer still points at it until stopIncomingAlert clears it.
        player.setOnErrorListener { errorPlayer, _, _ ->
            errorPlayer.release()
            true
        }
        ringtonePlayer = player
        player.start()
    }

    /**
     * Can be called any number of times, with or without a player. runCatching keeps exceptions
     * from stop or release, such as on a player in an error state, from escaping.
     */
    private fun stopIncomingAlert() {
        ringtonePlayer?.let { player ->
            runCatching {
                player.stop()
                player.release()
            }
        }
        ringtonePlayer = null
    }

    private fun createChannels() {
        // Notification channels exist only from API 26. Below that, the channel ids passed to the
        // builders are ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }

        // The status channel is low importance so its frequent updates stay silent. The calls
        // channel is high importance and public on the lock screen.
        notificationManager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_SIP,
                getString(R.string.notification_channel_sip),
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
        notificationManager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_CALLS,
                getString(R.string.notification_channel_calls),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            },
        )
    }

    companion object {
        private const val TAG = "SipForegroundService"
        private const val CHANNEL_SIP = "sip_service"
        private const val CHANNEL_CALLS = "incoming_calls"
        /**
         * Separate ids let the call notification be cancelled without touching the foreground
         * status notification.
         */
        private const val NOTIFICATION_ID = 1001
        private const val INCOMING_NOTIFICATION_ID = 1002
        private const val ACTION_STOP = "stop"
        private const val ACTION_STOP_RING = "stop_ring"
        private const val ACTION_ANSWER = "answer_call"
        private const val ACTION_REJECT = "reject_call"

        /**
         * From API 26 this uses startForegroundService, which relies on onCreate calling
         * startForeground in time. Start failures, such as background start limits, are only
         * logged.
         */
        fun start(context: Context) {
            val intent = Intent(context, SipForegroundService::class.java)
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            } catch (throwable: Throwable) {
                Log.w(TAG, "Unable to start foreground SIP service.", throwable)
            }
        }

        /**
         * Stopping is sent as an action through startService, so the running service releases the
         * ringtone and removes its foreground notification itself.
         */
        fun stop(context: Context) {
            try {
                Intent(context, SipForegroundService::class.java)
                    .setAction(ACTION_STOP)
                    .let(context::startService)
            } catch (throwable: Throwable) {
                Log.w(TAG, "Unable to stop SIP service.", throwable)
            }
        }

        /**
         * Silences only the ringtone. The incoming call notification and call state are left
         * unchanged.
         */
        fun stopRingtone(context: Context) {
            try {
                Intent(context, SipForegroundService::class.java)
                    .setAction(ACTION_STOP_RING)
                    .let(context::startService)
            } catch (throwable: Throwable) {
                Log.w(TAG, "Unable to stop ringtone service action.", throwable)
            }
        }
    }
}
