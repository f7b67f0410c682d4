/*
 * Draws one lazy-list contact row: a full-width rounded card for the entry at the given index,
 * with the dial callback handed to the card body.
 */
package com.garretec.sip

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ContactsItemContent(
    private val items: List<ContactEntry>,
    private val onDialNumber: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The caller's item count must match items.size, or this lookup throws.
        val entry = items[index]
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(22.dp),
            colors = CardDefaults.cardColors(containerColor = AppCard)
        ) {
            ContactCardContent(onDialNumber, entry)
        }
    }
}
