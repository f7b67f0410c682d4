/*
 * Shows a snackbar saying calling needs microphone permission and suspends until it is dismissed.
 */
package com.garretec.sip

import androidx.compose.material3.SnackbarHostState

internal suspend fun showMicrophonePermissionSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Microphone permission is required for calling.")
}
