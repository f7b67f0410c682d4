/*
 * Draws the call-history screen with Jetpack Compose from a list of CallHistoryEntity records.
 * AppHistoryScreen picks compact or regular spacing from the screen size and passes it down. With
 * no entries it shows an empty-state card; otherwise it shows a lazy list that starts with a
 * header card holding the call count, followed by one card per entry. Each entry card uses the
 * private helpers for status colour, cost and timestamp text, and a tap hands the entry's customer
 * number to onDialNumber. formatHistoryCallCost and formatDuration are internal, so other code in
 * the module can call them too.
 */
package com.garretec.sip

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garretec.sip.history.CallHistoryEntity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Holds no state of its own: the caller owns the history list and decides what dialing a tapped
 * number means. The list is drawn in the order given, with no sorting here.
 */
@Composable
fun AppHistoryScreen(
    history: List<CallHistoryEntity>,
    onDialNumber: (String) -> Unit
) {
    // Reading the configuration from the composition means a rotation or resize recomposes the
    // screen and re-evaluates the compact check.
    val configuration = LocalConfiguration.current
    // Screens narrower than 360dp or shorter than 640dp get tighter padding and spacing.
    val isCompact = configuration.screenWidthDp < 360 || configuration.screenHeightDp < 640
    // These three values are chosen once per composition and passed down, so the header and every
    // item card use the same spacing.
    val screenPadding = if (isCompact) 12.dp else 16.dp
    val cardPadding = if (isCompact) 14.dp else 18.dp
    val itemSpacing = if (isCompact) 8.dp else 12.dp

    // The empty state replaces the whole list, so the header and its count never show zero calls.
    if (history.isEmpty()) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(screenPadding),
            contentAlignment = Alignment.Center
        ) {
            Card(
                shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF8EE))
            ) {
                Text(
                    text = "No calls yet. Your call history will appear here.",
                    modifier = Modifier.padding(24.dp),
                    style = MaterialTheme.typography.bodyLarge
                )
            }
        }
    } else {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(screenPadding),
            verticalArrangement = Arrangement.spacedBy(itemSpacing)
        ) {
            // The header is the first lazy item rather than a fixed element above the list, so it
            // scrolls away with the entries.
            item {
                AppHistoryScreenHeader(
                    cardPadding = cardPadding,
                    history = history
                )
            }
            // Keys must be unique within the list, because LazyColumn throws on a duplicate key,
            // so entity ids are expected to be distinct. Stable keys also let items keep their
            // place when entries are inserted or reordered.
            items(
                count = history.size,
                key = { index -> history[index].id }
            ) { index ->
                HistoryItem(
                    entity = history[index],
                    onDialNumber = onDialNumber,
                    isCompact = isCompact,
                    cardPadding = cardPadding
                )
            }
        }
    }
}

@Composable
private fun AppHistoryScreenHeader(
    cardPadding: Dp,
    history: List<CallHistoryEntity>
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFEFF5FC))
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(cardPadding),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(
                    text = "Call history",
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = "All outgoing and incoming calls",
                    style = MaterialTheme.typography.bodySmall,
                    color = Color(0xFF4C5F76)
                )
            }
            // Picks the singular or plural form: a size of 1 gives "1 call" and 7 gives "7 calls".
            // Zero never reaches here because the header only appears when the list is non-empty.
            HistoryMetaChip(if (history.size == 1) "1 call" else "${history.size} calls")
        }
    }
}

@Composable
private fun HistoryItem(
    entity: CallHistoryEntity,
    onDialNumber: (String) -> Unit,
    isCompact: Boolean,
    cardPadding: Dp
) {
    // Marks an outgoing call that has ended but has neither a stored cost nor a rate. Such a call
    // shows the postpaid text. Without this check, formatHistoryCallCost would receive two nulls
    // and print "Tk 0.00".
    val isUnpaid = entity.callType.equals("outgoing", ignoreCase = true) &&
        entity.callStatus.equals("ended", ignoreCase = true) &&
        entity.costAmount == null &&
        entity.ratePerMinute == null
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onDialNumber(entity.customerNumber) },
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFFFFFFF))
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(cardPadding),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = entity.customerNumber,
                        style = if (isCompact) {
                            MaterialTheme.typography.titleSmall
                        } else {
                            MaterialTheme.typography.titleMedium
                        },
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = entity.customerNumber,
                        style = MaterialTheme.typography.bodyMedium,
                        color = Color(0xFF4C5F76),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // Any call type other than "outgoing" (ignoring case) is labelled Incoming,
                // including blank or unexpected values.
                HistoryMetaChip(if (entity.callType.equals("outgoing", ignoreCase = true)) "Outgoing" else "Incoming")
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .background(historyStatusColor(entity.callStatus))
                )
                Spacer(modifier = Modifier.width(8.dp))
                // Normalises the case of the status for display, so "MISSED" and "missed" both
                // read "Missed".
                Text(
                    text = entity.callStatus.lowercase().replaceFirstChar { it.uppercase() },
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    text = if (entity.callStatus.equals("ended", ignoreCase = true)) {
                        formatDuration(entity.duration)
                    } else {
                        "--:--"
                    },
                    style = MaterialTheme.typography.bodyMedium,
                    color = Color(0xFF15283C)
                )
            }

            // On compact screens, account, cost and timestamp are stacked as labelled lines. The
            // regular layout puts account and cost side by side on one row, with the timestamp
            // below.
            if (isCompact) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    HistoryMetaLine(
                        label = "Account",
                        value = entity.sipUsername.ifBlank { "Default" }
                    )
                    HistoryMetaLine(
                        label = "Cost",
                        value = if (isUnpaid) "POSTPAID to be compiled" else formatHistoryCallCost(entity.costAmount, entity.duration, entity.ratePerMinute)
                    )
                    Text(
                        text = formatHistoryTimestamp(entity.startedAt),
                        style = MaterialTheme.typography.bodySmall,
                        color = Color(0xFF4C5F76)
                    )
                }
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = entity.sipUsername.ifBlank { "Default" },
                        style = MaterialTheme.typography.bodySmall,
                        color = Color(0xFF4C5F76)
                    )
                    Spacer(modifier = Modifier.weight(1f))
                    Text(
                        text = if (isUnpaid) "POSTPAID to be compiled" else formatHistoryCallCost(entity.costAmount, entity.duration, entity.ratePerMinute),
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.Medium,
                        color = Color(0xFF15283C)
                    )
                }

                Text(
                    text = formatHistoryTimestamp(entity.startedAt),
                    style = MaterialTheme.typography.bodySmall,
                    color = Color(0xFF4C5F76)
                )
            }
        }
    }
}

/**
 * Draws a pill-shaped label. The oversized corner radius rounds the ends fully whatever height the
 * text gives the pill.
 */
@Composable
private fun HistoryMetaChip(text: String) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(Color(0xFFF2E8D8))
            .padding(horizontal = 12.dp, vertical = 8.dp)
    ) {
        Text(
            text = text,
            color = Color(0xFF5F554E),
            style = MaterialTheme.typography.labelLarge
        )
    }
}

/**
 * Places the label at the start and the value at the end of one full-width row. TextAlign.End
 * keeps a value that wraps aligned to the right edge.
 */
@Composable
private fun HistoryMetaLine(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium,
            color = Color(0xFF7A6D64)
        )
        Text(
            text = value,
            style = MaterialTheme.typography.bodyMedium,
            color = Color(0xFF2F3A43),
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.End
        )
    }
}

/**
 * Matching on the lowercased status makes the colour independent of case, so "ENDED" is green. Any
 * status not listed falls back to the neutral brown-grey.
 */
private fun historyStatusColor(status: String): Color {
    return when (status.lowercase()) {
        "ended", "answered" -> Color(0xFF1F8E5A)
        "missed" -> Color(0xFFD17A00)
        "failed" -> Color(0xFFC74646)
        else -> Color(0xFF75685E)
    }
}

private fun formatHistoryTimestamp(timestamp: Long): String {
    // A new formatter is built on each call, so no SimpleDateFormat instance is shared. It uses
    // the device locale and the default time zone. Date(Long) reads the timestamp as epoch
    // milliseconds. The pattern uses a 12-hour clock with an AM/PM marker.
    val formatter = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault())
    return formatter.format(Date(timestamp))
}

/**
 * A stored cost always wins. Otherwise the cost is the duration in fractional minutes times the
 * rate, with no rounding up to whole minutes. For example, 90 seconds at a rate of 2.0 gives 1.5 ×
 * 2.0 = 3.0, shown as "Tk 3.00". When both the cost and the rate are null, the amount defaults to
 * 0.0.
 */
internal fun formatHistoryCallCost(
    costAmount: Double?,
    durationSeconds: Long,
    ratePerMinute: Double?
): String {
    val finalCost = costAmount
        ?: if (ratePerMinute != null) (durationSeconds / 60.0) * ratePerMinute else null
    val amount = finalCost ?: 0.0
    // Locale.US keeps the decimal separator a dot and the digits Latin, whatever the device locale
    // is. The amount is rounded to two places.
    return "Tk ${String.format(Locale.US, "%.2f", amount)}"
}

/**
 * Splits whole seconds into minutes and seconds, zero-padded to two digits. For example, 125 gives
 * 2 and 5, shown as "02:05". Minutes are not wrapped into hours, so 3700 seconds shows as "61:40".
 */
internal fun formatDuration(seconds: Long): String {
    val minutes = seconds / 60
    val remainingSeconds = seconds % 60
    return String.format("%02d:%02d", minutes, remainingSeconds)
}
