/*
 * Renders the account part of a settings card: the user's name, then balance and call-rate
 * metrics. Running inside a BoxWithConstraints scope gives it the card's available width, which
 * decides whether the metrics stack or sit side by side, while compactScreen only picks the name's
 * text style.
 */
package com.garretec.sip

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garretec.sip.ui.MainViewModel

/**
 * Being an extension on BoxWithConstraintsScope means it can only be called inside a
 * BoxWithConstraints, which supplies maxWidth.
 */
@Composable
internal fun BoxWithConstraintsScope.SettingsAccountContent(
    cardPadding: Dp,
    state: MainViewModel.UiState,
    compactScreen: Boolean,
) {
    // maxWidth is the box's constraint before cardPadding is applied; for example, 419.dp gives a
    // stacked layout and exactly 420.dp gives a row.
    val narrowCard = maxWidth < 420.dp
    Column(modifier = Modifier.padding(cardPadding), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Account", style = MaterialTheme.typography.labelLarge, color = AppMuted)
        // Blank or whitespace-only names show the fallback text.
        Text(
            state.userName.ifBlank { "Unknown user" },
            style = if (compactScreen) MaterialTheme.typography.titleLarge else MaterialTheme.typography.headlineSmall,
            color = AppText,
            fontWeight = FontWeight.SemiBold,
        )
        // Narrow cards stack the metrics; wider ones place them side by side.
        if (narrowCard) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                SettingsMetric("Balance", formatMoney(state.currentBalance))
                SettingsMetric("Call Rate", formatMoney(state.callRate) + "/min")
            }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Equal weights split the row evenly, so each metric gets half of the width left
                // after the 12dp gap.
                SettingsMetric("Balance", formatMoney(state.currentBalance), Modifier.weight(1f))
                SettingsMetric("Call Rate", formatMoney(state.callRate) + "/min", Modifier.weight(1f))
            }
        }
    }
}
