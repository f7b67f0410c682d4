/*
 * Gathers API-level checks for calling features and shortcuts to system settings screens. Each
 * open function picks the most specific screen the running Android version offers and otherwise
 * falls back to the app's details page. All of them launch through one helper that adds the
 * new-task flag.
 */
package com.garretec.sip.utils

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat

object DeviceCompatibility {
    /** Self-managed calling, which the phone account uses, needs API 26. */
    fun shouldDisableTelecomIntegration(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.O

    /**
     * From API 34 a microphone foreground service may start only with RECORD_AUDIO granted; the
     * phoneCall type's MANAGE_OWN_CALLS is granted at install.
     */
    fun canStartForegroundService(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    fun openFullScreenIntentSettings(context: Context) {
        // The per-app full-screen-intent page exists only from API 34. The package URI scopes it
        // to this app.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return openAppDetailsSettings(context)
        start(context, Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, packageUri(context)))
    }

    fun openNotificationSettings(context: Context) {
        // Per-app notification settings arrive in API 26, and they take the package name as an
        // extra, not as a URI.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return openAppDetailsSettings(context)
        start(
            context,
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
        )
    }

    fun openDefaultDialerSettings(context: Context) {
        // The default-apps screen exists from API 24. It lists all apps and is not scoped to this
        // one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return openAppDetailsSettings(context)
        start(context, Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS))
    }

    fun openAppDetailsSettings(context: Context) {
        start(context, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri(context)))
    }

    /**
     * The package scheme URI names this app to the settings screen.
     */
    private fun packageUri(context: Context): Uri = Uri.fromParts("package", context.packageName, null)

    private fun start(context: Context, intent: Intent) {
        // FLAG_ACTIVITY_NEW_TASK lets callers pass a non-activity context, such as the
        // application.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
