/*
 * Picks one screen for AppRoot's animated target state and wires the view model's state and
 * actions into it. Each branch reads uiState.value during composition, so the shown screen updates
 * whenever the UI state changes. Permission and settings buttons become lambdas that capture the
 * launcher and context.
 */
package com.garretec.sip

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.garretec.sip.ui.MainViewModel
import com.garretec.sip.utils.DeviceCompatibility

// Content shown by AppRoot's AnimatedContent: 0 = splash, 1 = login, anything else = home.
@Composable
internal fun AnimatedContentScope.AppRootAnimatedContent(
    targetState: Int,
    viewModel: MainViewModel,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    context: Context,
    uiState: State<MainViewModel.UiState>
) {
    when (targetState) {
        0 -> SplashScreen()
        1 -> {
            // Reading uiState.value here subscribes this branch to state changes, so an update to
            // the busy flag or the login error recomposes the login screen.
            LoginScreen(uiState.value.isBusy, uiState.value.loginError, viewModel::login)
        }
        else -> {
            // The arguments are positional, so their order must match HomeScreen's parameter list.
            // Each permission lambda requests a single permission, and each settings lambda
            // captures context to open a system screen.
            HomeScreen(uiState.value, viewModel::logout, viewModel::makeCall, viewModel::answerIncomingCall, viewModel::setDialInput, viewModel::rejectIncomingCall, viewModel::hangup, viewModel::toggleHold, viewModel::toggleMute, viewModel::toggleSpeaker, { permissionLauncher.launch(arrayOf(Manifest.permission.READ_CONTACTS)) }, { permissionLauncher.launch(arrayOf(Manifest.permission.READ_PHONE_STATE)) }, { DeviceCompatibility.openFullScreenIntentSettings(context) }, { DeviceCompatibility.openNotificationSettings(context) }, { DeviceCompatibility.openDefaultDialerSettings(context) }, { DeviceCompatibility.openAppDetailsSettings(context) }, viewModel::appendDigit, viewModel::backspaceDial, viewModel::refreshProfile, viewModel::setDialInput)
        }
    }
}
