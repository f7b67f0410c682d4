/*
 * Wraps loadContacts in a suspending call bound to one Context.
 */
package com.garretec.sip

import android.content.Context

private class ContactsLoader(private val context: Context) {
    suspend fun load(): List<ContactEntry> = loadContacts(context)
}
