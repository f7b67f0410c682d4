/*
 * Renders one call history entry inside a column: it builds a HistoryCardContent from the entry,
 * the number-to-name map, the padding and the screen size, then invokes it in this ColumnScope.
 */
package com.garretec.sip

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import com.garretec.sip.history.CallHistoryEntity

@Composable
internal fun ColumnScope.HistoryItemContent(
    item: CallHistoryEntity,
    contactNamesByNumber: Map<String, String>,
    cardPadding: Dp,
    compactScreen: Boolean,
) {
    with(HistoryCardContent(contactNamesByNumber, item, cardPadding, compactScreen)) { invoke() }
}
