package com.garretec.sip

import androidx.compose.ui.graphics.Color
import com.garretec.sip.history.CallHistoryEntity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal val AppCard = Color(0xFFFFF8EE)
internal val AppGreen = Color(0xFF0D7B56)
internal val AppNavy = Color(0xFF15283C)
internal val AppText = Color(0xFF2E241E)
internal val AppMuted = Color(0xFF7A6D64)

/**
 * Digits only, last ten kept, so "+880 1710-000001" and "01710000001" give the same key.
 */
internal fun normalizePhoneNumber(number: String): String = number.filter { it.isDigit() }.takeLast(10)

internal fun String.capitalizeFirst(): String = replaceFirstChar { it.uppercase() }

internal fun formatHistoryTime(timestamp: Long): String =
    SimpleDateFormat("hh:mm a", Locale.getDefault()).format(Date(timestamp))

internal fun formatHistoryDay(timestamp: Long): String =
    SimpleDateFormat("EEE, dd MMM yyyy", Locale.getDefault()).format(Date(timestamp))

/**
 * Incoming calls cost nothing; any other call follows formatHistoryCallCost.
 */
internal fun formatCallCost(callType: String, costAmount: Double?, duration: Long, ratePerMinute: Double?): String =
    if (callType.equals("incoming", ignoreCase = true)) formatMoney(0.0) else formatHistoryCallCost(costAmount, duration, ratePerMinute)

internal fun formatMoney(amount: Double?): String = "Tk ${String.format(Locale.US, "%.2f", amount ?: 0.0)}"

/**
 * A blank query keeps everything; otherwise the number or the contact's name must contain it.
 */
internal fun filterHistory(
    history: List<CallHistoryEntity>,
    query: String,
    contactNamesByNumber: Map<String, String>
): List<CallHistoryEntity> {
    val needle = query.trim()
    if (needle.isEmpty()) return history
    return history.filter { item ->
        item.customerNumber.contains(needle, ignoreCase = true) ||
            contactNamesByNumber[normalizePhoneNumber(item.customerNumber)].orEmpty().contains(needle, ignoreCase = true)
    }
}

/**
 * Keeps the list's order, so newest-first history gives the newest day first.
 */
internal fun groupHistoryByDay(history: List<CallHistoryEntity>): Map<String, List<CallHistoryEntity>> =
    history.groupBy { formatHistoryDay(it.startedAt) }
