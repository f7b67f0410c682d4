/*
 * Renders one call history row as a clickable rounded card, picked by list index so a lazy list
 * can draw each item from the same object. Tapping the card passes the entry's customer number to
 * onDialNumber. The inner layout is left to HistoryItemContent, which gets the shared contact-name
 * map, the padding and the compact flag.
 */
package com.garretec.sip

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garretec.sip.history.CallHistoryEntity

class HistoryScreenItemContent(
    private val items: List<CallHistoryEntity>,
    private val onDialNumber: (String) -> Unit,
    private val contactNamesByNumber: Map<String, String>,
    private val cardPadding: Dp,
    private val compactScreen: Boolean,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        // A blank or whitespace-only number disables the click, so such entries still show but
        // never call onDialNumber.
        val canDial = item.customerNumber.isNotBlank()
        Card(
            modifier =
                Modifier
                    .clickable(enabled = canDial) {
                        onDialNumber(item.customerNumber)
                    },
            shape = RoundedCornerShape(22.dp),
            colors = CardDefaults.cardColors(containerColor = AppCard),
        ) {
            HistoryItemContent(
                item = item,
                contactNamesByNumber = contactNamesByNumber,
                cardPadding = cardPadding,
                compactScreen = compactScreen,
            )
        }
    }
}
