/*
 * A dial pad key: its value and optional letters, null when absent.
 */
package com.garretec.sip

internal data class DialKey(
    val value: String,
    val letters: String? = null
)
