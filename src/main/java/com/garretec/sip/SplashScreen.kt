/*
 * Shows the full-screen splash: the app logo, the app name and an indeterminate spinner, stacked
 * and centred both ways with 16dp between them. It reads no state and never removes itself;
 * whoever composes it decides when to replace it.
 */
package com.garretec.sip

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun SplashScreen() {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A null contentDescription keeps the logo out of accessibility, since the app name below
        // it is read out anyway.
        Image(painterResource(R.drawable.logo), contentDescription = null, modifier = Modifier.size(120.dp))
        Text(
            stringResource(R.string.app_name),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            color = AppText
        )
        // This spinner's progress-bar semantics is the marker AppStart waits on: the first screen
        // counts as shown once no node defines ProgressBarRangeInfo.
        CircularProgressIndicator(color = AppGreen)
    }
}
