/*
 * Gives screen code the contact list from loadContacts, unchanged.
 */
package com.garretec.sip

import android.content.Context

internal suspend fun loadContactsForScreen(context: Context): List<ContactEntry> = loadContacts(context)
