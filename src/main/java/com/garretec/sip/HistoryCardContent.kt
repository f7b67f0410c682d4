/*
 * Renders one call-history record as a Compose card row: a tinted circular icon, a text column
 * with name, number, type and status, time and user, and a right-hand column with duration and
 * cost. The contact name is looked up once by the normalized number, and whether one is found
 * decides which line is styled as the title. The compactScreen flag shrinks the icon, the gap and
 * some text styles. Because invoke is a ColumnScope extension, it can only be called inside a
 * Column's content.
 */
package com.garretec.sip

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.CallEnd
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garretec.sip.history.CallHistoryEntity
import java.util.Locale

// Card content for a single call history entry
internal class HistoryCardContent(
    private val contactNamesByNumber: Map<String, String>,
    private val item: CallHistoryEntity,
    private val cardPadding: Dp,
    private val compactScreen: Boolean
) {
    /**
     * The receiver is ColumnScope, so this runs inside a parent Column; the Row below fills that
     * column's width, inset by cardPadding.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // The map's keys must be normalized the same way as this lookup key. A number with no
        // entry gives null, which the checks below treat the same as a blank name.
        val contactName = contactNamesByNumber[normalizePhoneNumber(item.customerNumber)]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(cardPadding),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Only "failed" and "missed", in any case, get AppNavy; every other status, including
            // blank, gets AppGreen.
            val callTypeColor = when (item.callStatus.lowercase(Locale.getDefault())) {
                "failed", "missed" -> AppNavy
                else -> AppGreen
            }
            // The badge background is the status colour at 14% alpha, so the badge and the icon
            // share one hue. For example, a missed call gets a faint AppNavy disc behind an
            // AppNavy icon.
            Box(
                modifier = Modifier
                    .size(if (compactScreen) 42.dp else 48.dp)
                    .clip(CircleShape)
                    .background(callTypeColor.copy(alpha = 0.14f)),
                contentAlignment = Alignment.Center
            ) {
                // Only a callType equal to "incoming", ignoring case, gets the Call icon.
                // "outgoing", blank or any other value gets CallEnd.
                Icon(
                    imageVector = if (item.callType.equals("incoming", true)) Icons.Rounded.Call else Icons.Rounded.CallEnd,
                    contentDescription = null,
                    tint = callTypeColor
                )
            }
            Spacer(modifier = Modifier.size(if (compactScreen) 10.dp else 14.dp))
            // weight(1f) gives this column all the width the icon, the spacer and the trailing
            // column leave free. That pushes duration and cost to the right edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The name line appears only for a non-blank lookup result.
                if (!contactName.isNullOrBlank()) {
                    Text(
                        text = contactName,
                        fontWeight = FontWeight.SemiBold,
                        color = Color(0xFF2E241E),
                        style = if (compactScreen) MaterialTheme.typography.titleSmall else MaterialTheme.typography.titleMedium
                    )
                    Spacer(modifier = Modifier.height(2.dp))
                }
                // Without a name, the number becomes the title: SemiBold and dark. With a name, it
                // drops to Medium weight and a muted brown.
                Text(
                    text = item.customerNumber.ifBlank { "Unknown number" },
                    fontWeight = if (contactName.isNullOrBlank()) FontWeight.SemiBold else FontWeight.Medium,
                    color = if (contactName.isNullOrBlank()) Color(0xFF2E241E) else Color(0xFF6F5B50),
                    style = if (compactScreen) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.titleSmall
                )
                Spacer(modifier = Modifier.height(2.dp))
                Text(
                    text = "${item.callType.capitalizeFirst()} • ${item.callStatus.capitalizeFirst()}",
                    color = Color(0xFF6F5B50),
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(modifier = Modifier.height(2.dp))
                // A blank sipUsername shows as "SIP user".
                Text(
                    text = "${formatHistoryTime(item.startedAt)} • ${item.sipUsername.ifBlank { "SIP user" }}",
                    color = Color(0xFF8A7B71),
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // This column has no weight, so it is sized to its content and placed after the
            // weighted column.
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.End
            ) {
                Text(
                    text = formatDuration(item.duration),
                    fontWeight = FontWeight.SemiBold,
                    color = Color(0xFF2E241E),
                    style = MaterialTheme.typography.labelLarge
                )
                Spacer(modifier = Modifier.height(2.dp))
                // The cost text is built from the call type, the stored amount, the duration and
                // the per-minute rate.
                Text(
                    text = formatCallCost(
                        callType = item.callType,
                        costAmount = item.costAmount,
                        duration = item.duration,
                        ratePerMinute = item.ratePerMinute
                    ),
                    color = Color(0xFF7A6D64),
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
    }
}
