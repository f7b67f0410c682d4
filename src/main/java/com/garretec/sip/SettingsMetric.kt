/*
 * Draws one labelled value as a small card, with a muted label above a semibold value, on a warm
 * tinted background with rounded corners. The caller's modifier starts the chain, so any size or
 * weight it sets applies before the clip, fill and inner padding.
 */
package com.garretec.sip

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun SettingsMetric(label: String, value: String, modifier: Modifier = Modifier) {
    // The clip comes before the background so the fill takes the 18dp rounded shape. Padding comes
    // last so it insets the text and not the fill.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(18.dp))
            .background(Color(0xFFF2E8D8))
            .padding(horizontal = 14.dp, vertical = 10.dp)
    ) {
        Text(label, style = MaterialTheme.typography.labelMedium, color = AppMuted)
        Text(value, style = MaterialTheme.typography.titleMedium, color = AppText, fontWeight = FontWeight.SemiBold)
    }
}
