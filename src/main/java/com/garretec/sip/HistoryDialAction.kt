/*
 * Callable that dials a history entry's customer number when invoked.
 */
package com.garretec.sip

import com.garretec.sip.history.CallHistoryEntity

private class HistoryDialAction(
    private val onDialNumber: (String) -> Unit,
    private val item: CallHistoryEntity
) : () -> Unit {
    override fun invoke() {
        onDialNumber(item.customerNumber)
    }
}
