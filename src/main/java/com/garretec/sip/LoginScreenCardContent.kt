/*
 * Draws the login form inside a card: a title, an identifier field, a masked password field, an
 * optional error line and a sign-in button. Both fields are bound to MutableState objects owned by
 * the caller. Each keystroke is written straight into those states, so the caller sees every edit
 * and recomposition refreshes the fields. The button reads the states back and hands them to
 * onLogin. Error, loading and compact flags are plain values, so the caller has to build a new
 * instance for them to change.
 */
package com.garretec.sip

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal class LoginScreenCardContent(
    private val cardPadding: Dp,
    private val identifier: MutableState<String>,
    private val password: MutableState<String>,
    private val error: String?,
    private val compactScreen: Boolean,
    private val isLoading: Boolean,
    private val onLogin: (String, String) -> Unit,
) {
    @Composable
    operator fun invoke(
        cardScope: ColumnScope,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(cardPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Login",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                color = AppText,
            )

            Spacer(modifier = Modifier.height(16.dp))

            OutlinedTextField(
                value = identifier.value,
                onValueChange = { identifier.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Identifier") },
                singleLine = true,
                shape = RoundedCornerShape(18.dp),
            )

            Spacer(modifier = Modifier.height(12.dp))

            OutlinedTextField(
                value = password.value,
                onValueChange = { password.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Password") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                shape = RoundedCornerShape(18.dp),
            )

            // Null, empty and whitespace-only errors show nothing. The 12 dp spacer is skipped
            // along with the text, so no empty gap is left.
            if (!error.isNullOrBlank()) {
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = error,
                    color = MaterialTheme.colorScheme.error,
                )
            }

            // Compact screens put 16 dp above the button instead of 20 dp.
            Spacer(modifier = Modifier.height(if (compactScreen) 16.dp else 20.dp))

            // Only the identifier is trimmed before onLogin, so spaces typed around the password
            // stay part of it. The button is disabled while loading, or while either field is
            // blank; an identifier of only spaces counts as blank.
            Button(
                onClick = {
                    onLogin(identifier.value.trim(), password.value)
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isLoading && identifier.value.isNotBlank() && password.value.isNotBlank(),
                shape = RoundedCornerShape(18.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = AppGreen,
                    disabledContainerColor = AppGreen.copy(alpha = 0.45f),
                ),
            ) {
                // The label shows the in-progress wording for exactly as long as isLoading also
                // keeps the button disabled.
                Text(if (isLoading) "Signing in..." else "Sign in")
            }
        }
    }
}
