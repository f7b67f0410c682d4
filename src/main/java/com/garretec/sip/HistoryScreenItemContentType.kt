/*
 * Turns a per-entity content-type function into the index-based form by reading items at that
 * position.
 */
package com.garretec.sip

import com.garretec.sip.history.CallHistoryEntity

class HistoryScreenItemContentType(
    private val contentType: (CallHistoryEntity) -> Any?,
    private val items: List<CallHistoryEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
