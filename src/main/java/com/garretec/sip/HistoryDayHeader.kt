/*
 * Draws a day label above a group of history rows as padded, muted labelLarge text.
 */
package com.garretec.sip

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class HistoryDayHeader(private val dayLabel: String) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The label is shown exactly as it was given to the constructor, with no formatting or
        // trimming.
        Text(
            text = dayLabel,
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelLarge,
            color = Color(0xFF7A6D64)
        )
    }
}
