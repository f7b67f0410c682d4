/*
 * Shows a vertically centered, scrollable sign-in page with a logo above a card that holds the
 * form. The identifier and password texts are owned here as saveable state and handed to
 * LoginScreenCardContent as MutableState, so the card both reads and writes them. The busy flag
 * and error message come from the caller, and submitting goes out through onLogin with the two
 * texts.
 */
package com.garretec.sip

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

@Composable
internal fun LoginScreen(isBusy: Boolean, loginError: String?, onLogin: (String, String) -> Unit) {
    val configuration = LocalConfiguration.current
    // Compact uses the same strict tests as the home screen: width under 360dp or height under
    // 640dp.
    val compactScreen = configuration.screenWidthDp < 360 || configuration.screenHeightDp < 640
    // Saveable, so the typed texts survive rotation as well as recomposition.
    val identifier = rememberSaveable { mutableStateOf("") }
    val password = rememberSaveable { mutableStateOf("") }
    // The scroll lets the page move when logo and card are taller than the screen. When they fit,
    // spacedBy with CenterVertically centers them.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(if (compactScreen) 16.dp else 24.dp),
        verticalArrangement = Arrangement.spacedBy(if (compactScreen) 16.dp else 24.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The logo shrinks from 120dp to 88dp on compact screens.
        Image(
            painterResource(R.drawable.logo),
            contentDescription = null,
            modifier = Modifier.size(if (compactScreen) 88.dp else 120.dp)
        )
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(28.dp),
            colors = CardDefaults.cardColors(containerColor = AppCard)
        ) {
            // The card content is built from these values and then invoked with the Card's
            // ColumnScope; isBusy reaches it as isLoading.
            LoginScreenCardContent(
                cardPadding = if (compactScreen) 18.dp else 24.dp,
                identifier = identifier,
                password = password,
                error = loginError,
                compactScreen = compactScreen,
                isLoading = isBusy,
                onLogin = onLogin,
            )(this)
        }
    }
}
