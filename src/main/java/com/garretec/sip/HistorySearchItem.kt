/*
 * Renders the top item of the call history list: a bold title above a single-line search field.
 * The field is bound to a shared MutableState, so each keystroke writes the new text there and any
 * reader of that state sees it.
 */
package com.garretec.sip

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class HistorySearchItem(private val search: MutableState<String>) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                text = "Call History",
                style = MaterialTheme.typography.headlineSmall,
                color = Color(0xFF2E241E),
                fontWeight = FontWeight.Bold
            )
            // The field keeps no local copy of its text. It shows search.value and writes every
            // change back to it, so setting or clearing search from outside updates the field too.
            OutlinedTextField(
                value = search.value,
                onValueChange = { search.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Search name or extension") },
                singleLine = true,
                shape = RoundedCornerShape(18.dp)
            )
        }
    }
}
