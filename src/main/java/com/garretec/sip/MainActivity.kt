/*
 * Hosts the whole Compose UI in one activity. On a fresh start only, it bootstraps the view model
 * and asks for the microphone permission, plus notifications on Android 13 and later. Any denied
 * permission produces a snackbar. AppRoot then reads the view model's state to pick splash, login
 * or home, show toast messages and start the foreground service.
 */
package com.garretec.sip

import android.Manifest
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garretec.sip.sip.SipForegroundService
import com.garretec.sip.ui.MainViewModel
import com.garretec.sip.utils.DeviceCompatibility
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * viewModels() keeps the same MainViewModel across configuration changes, so state outlives
     * recreation.
     */
    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // savedInstanceState is null only on a fresh launch; after rotation or restore it is
        // non-null, so bootstrap and the permission prompt are not repeated.
        val firstStart = savedInstanceState == null
        if (firstStart) {
            viewModel.bootstrap()
        }
        setContent {
            MaterialTheme {
                val snackbarHostState = remember { SnackbarHostState() }
                val scope = rememberCoroutineScope()
                // Only denied permissions are handled, each in its own coroutine, so two denials
                // queue two snackbars. A denied permission that has no branch, such as
                // POST_NOTIFICATIONS, shows nothing.
                val permissionLauncher = rememberLauncherForActivityResult(
                    ActivityResultContracts.RequestMultiplePermissions()
                ) { results ->
                    results.filterValues { granted -> !granted }.keys.forEach { permission ->
                        scope.launch {
                            when (permission) {
                                Manifest.permission.READ_CONTACTS -> showContactsPermissionSnackbar(snackbarHostState)
                                Manifest.permission.READ_PHONE_STATE -> showPhonePermissionSnackbar(snackbarHostState)
                                Manifest.permission.RECORD_AUDIO -> showMicrophonePermissionSnackbar(snackbarHostState)
                            }
                        }
                    }
                }
                // LaunchedEffect(Unit) would run again after recreation, so the firstStart check
                // is what keeps the prompt to one launch.
                LaunchedEffect(Unit) {
                    if (firstStart) {
                        permissionLauncher.launch(
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
                            } else {
                                arrayOf(Manifest.permission.RECORD_AUDIO)
                            }
                        )
                    }
                }
                Surface(modifier = Modifier.fillMaxSize()) {
                    Box {
                        // The snackbar host is placed after AppRoot in the Box, so it draws over
                        // every screen at the bottom.
                        AppRoot(viewModel, permissionLauncher)
                        SnackbarHost(snackbarHostState, modifier = Modifier.align(Alignment.BottomCenter))
                    }
                }
            }
        }
    }
}

/**
 * 0 = splash while bootstrapping, 1 = login without a session, 2 = home.
 */
@Composable
internal fun AppRoot(
    viewModel: MainViewModel,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
) {
    // Reads state, runs the toast and foreground-service effects, and picks the screen index
    // described in the KDoc above.
    val context = LocalContext.current
    val uiState = viewModel.uiState.collectAsStateWithLifecycle()
    val state = uiState.value
    // Keyed on the message, so each new message shows one long toast and then consumeToast is
    // called.
    LaunchedEffect(state.toastMessage) {
        state.toastMessage?.let { message ->
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            viewModel.consumeToast()
        }
    }
    // Runs when the flag changes, and starts the service only if the flag is true and
    // DeviceCompatibility allows it.
    LaunchedEffect(state.shouldRunForegroundService) {
        if (state.shouldRunForegroundService && DeviceCompatibility.canStartForegroundService(context)) {
            SipForegroundService.start(context)
        }
    }
    // Bootstrapping wins over the login flag: a state that is bootstrapping and already logged in
    // still shows the splash (0).
    val target = when {
        state.isBootstrapping -> 0
        !state.isLoggedIn -> 1
        else -> 2
    }
    // The whole uiState holder is passed down, not just this value, so the animated content reads
    // the latest state even while a transition is running.
    AnimatedContent(targetState = target, label = "appRoot") { targetState ->
        AppRootAnimatedContent(targetState, viewModel, permissionLauncher, context, uiState)
    }
}
