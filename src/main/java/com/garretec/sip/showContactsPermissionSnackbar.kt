/*
 * Shows a snackbar asking for contacts permission and suspends until it is dismissed.
 */
package com.garretec.sip

import androidx.compose.material3.SnackbarHostState

internal suspend fun showContactsPermissionSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Contacts permission is needed to show your address book.")
}
