/*
 * Draws one contact as a full-width row, with the name, number and optional label stacked on the
 * left and a call button on the right that passes the entry's number to onDialNumber.
 */
package com.garretec.sip

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun ContactCardContent(onDialNumber: (String) -> Unit, entry: ContactEntry) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column all the width the button leaves, so long names wrap or
        // shrink here and the button stays at the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(entry.name, fontWeight = FontWeight.SemiBold, color = AppText, style = MaterialTheme.typography.titleMedium)
            Text(entry.number, color = AppNavy, style = MaterialTheme.typography.bodyMedium)
            // A blank label such as "" or "   " adds no third line, so the card is only two lines
            // tall.
            if (entry.label.isNotBlank()) {
                Text(entry.label, color = AppMuted, style = MaterialTheme.typography.bodySmall)
            }
        }
        // Only the number is passed on, never the name.
        IconButton(onClick = { onDialNumber(entry.number) }) {
            Icon(Icons.Rounded.Call, contentDescription = "Dial ${entry.name}", tint = AppGreen)
        }
    }
}
