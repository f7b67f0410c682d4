/*
 * Holds one contact's display name and number, plus a label that defaults to empty.
 */
package com.garretec.sip

internal data class ContactEntry(
    val name: String,
    val number: String,
    val label: String = ""
)
