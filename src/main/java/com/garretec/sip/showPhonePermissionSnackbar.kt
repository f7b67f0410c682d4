/*
 * Shows a snackbar explaining why phone permission helps and suspends until it is dismissed.
 */
package com.garretec.sip

import androidx.compose.material3.SnackbarHostState

internal suspend fun showPhonePermissionSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Phone permission helps Android show calling UI more reliably.")
}
