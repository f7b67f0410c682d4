/*
 * Builds the app-wide container at startup, installs the global crash handler and sends any
 * pending error logs. It then registers the telecom phone account unless the device is flagged to
 * skip it. Other code reaches shared objects through container, which is set once in onCreate.
 */
package com.garretec.sip

import android.app.Application
import android.os.Build
import android.util.Log
import com.garretec.sip.errors.ErrorLogService
import com.garretec.sip.telecom.SipTelecomRegistrar
import com.garretec.sip.utils.DeviceCompatibility

class SipApplication : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        container.errorLogService.installGlobalCrashHandler()
        container.errorLogService.flushPendingLogs()

        if (DeviceCompatibility.shouldDisableTelecomIntegration()) {
            Log.i(TAG, "Skipping telecom registration on this device for compatibility.")
            return
        }

        // A failed registration is logged with the device maker and brand instead of crashing
        // startup.
        runCatching {
            SipTelecomRegistrar.registerPhoneAccount(this)
        }.onFailure { error ->
            Log.w(TAG, "Phone account registration skipped on this device.", error)
            container.errorLogService.logHandledException(
                source = "telecom_register_failed",
                throwable = error,
                extra = mapOf(
                    "manufacturer" to Build.MANUFACTURER,
                    "brand" to Build.BRAND
                )
            )
        }
    }

    companion object {
        private const val TAG = "SipApplication"
    }
}
