/*
 * Reads the phone rows from the device contacts provider on the IO dispatcher and makes one
 * ContactEntry per row, holding the name, the number and a readable type label. A null cursor
 * gives an empty list, and the result is sorted by lowercased name.
 */
package com.garretec.sip

import android.content.Context
import android.provider.ContactsContract.CommonDataKinds.Phone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The device's phone numbers, one entry per number, sorted by name. Needs READ_CONTACTS.
 */
internal suspend fun loadContacts(context: Context): List<ContactEntry> = withContext(Dispatchers.IO) {
    val projection = arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE, Phone.LABEL)
    val contacts = mutableListOf<ContactEntry>()
    context.contentResolver.query(Phone.CONTENT_URI, projection, null, null, null)?.use { cursor ->
        while (cursor.moveToNext()) {
            // Indexes 2 and 3 follow the projection order, TYPE then LABEL. For a custom type the
            // row's own LABEL text is used.
            val label = Phone.getTypeLabel(context.resources, cursor.getInt(2), cursor.getString(3))
            contacts += ContactEntry(cursor.getString(0).orEmpty(), cursor.getString(1).orEmpty(), label.toString())
        }
    }
    // sortedBy is stable, so numbers under the same name keep the provider's order.
    contacts.sortedBy { it.name.lowercase() }
}
