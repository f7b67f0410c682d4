/*
 * Checks the app's pure helpers without a screen: editing a TextFieldValue at its cursor or
 * selection, filtering and day-grouping call history, shortening phone numbers and pricing calls.
 * field builds a value whose selection runs from start to end, or a plain cursor when end is left
 * out.
 */
package com.garretec.sip.ui

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.garretec.sip.filterHistory
import com.garretec.sip.formatCallCost
import com.garretec.sip.formatHistoryDay
import com.garretec.sip.groupHistoryByDay
import com.garretec.sip.history.CallHistoryEntity
import com.garretec.sip.normalizePhoneNumber
import com.garretec.sip.testing.StandInRunner
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(StandInRunner::class)
class UiRulesTest {
    private fun field(text: String, start: Int, end: Int = start) = TextFieldValue(text, TextRange(start, end))

    @Test
    fun insertAtCursorAndDeleteBackwardAtTheEndsAndOverASelection() {
        assertEquals(field("9123", 1), field("123", 0).insertAtCursor("9"))
        assertEquals(field("12399", 5), field("123", 3).insertAtCursor("99"))
        // A selection is replaced: 1..3 in 123 becomes 1#, with the cursor after #.
        assertEquals(field("1#", 2), field("123", 1, 3).insertAtCursor("#"))
        assertEquals(field("123", 0), field("123", 0).deleteBackward())
        assertEquals(field("12", 2), field("123", 3).deleteBackward())
        assertEquals(field("13", 1), field("123", 2).deleteBackward())
        // A reversed selection, 2 back to 0, is deleted like 0..2, leaving 3 with the cursor at 0.
        assertEquals(field("3", 0), field("123", 2, 0).deleteBackward())
    }

    @Test
    fun historySearchMatchesNumberOrContactNameAndGroupsByDayNewestFirst() {
        val day = 86_400_000L
        val now = System.currentTimeMillis()
        val bilal = CallHistoryEntity(id = 1, customerNumber = "01710000002", startedAt = now)
        val extension = CallHistoryEntity(id = 2, customerNumber = "5550100", startedAt = now - 60_000)
        val older = CallHistoryEntity(id = 3, customerNumber = "5550111", startedAt = now - 2 * day)
        val history = listOf(bilal, extension, older)
        // Names are keyed by normalized number, so 01710000002 in history finds Bilal Hossain.
        val names = mapOf(normalizePhoneNumber("+880 1710-000002") to "Bilal Hossain")

        assertEquals(history, filterHistory(history, "  ", names))
        assertEquals(listOf(bilal), filterHistory(history, "bilal", names))
        assertEquals(listOf(extension, older), filterHistory(history, "555", names))
        assertEquals(
            listOf(formatHistoryDay(now) to listOf(bilal, extension), formatHistoryDay(older.startedAt) to listOf(older)),
            groupHistoryByDay(history).toList(),
        )
    }

    @Test
    fun normalizePhoneNumberKeepsTheLastTenDigits() {
        // Only digits count and the last ten are kept: +880 1710-000001 gives 8801710000001, cut
        // to 1710000001; fewer than ten, as in sip:1001, stay whole.
        assertEquals("1710000001", normalizePhoneNumber("+880 1710-000001"))
        assertEquals("1710000001", normalizePhoneNumber("01710000001"))
        assertEquals("1001", normalizePhoneNumber("sip:1001"))
    }

    @Test
    fun formatCallCostChargesOnlyOutgoingCalls() {
        assertEquals("Tk 0.00", formatCallCost("incoming", 5.0, 90, 2.0))
        assertEquals("Tk 5.00", formatCallCost("outgoing", 5.0, 90, 2.0))
        // Without a stored cost, 90 seconds at 2.0 a minute is 1.5 × 2 = 3.00; incoming calls are
        // free, and a missing rate gives 0.
        assertEquals("Tk 3.00", formatCallCost("outgoing", null, 90, 2.0))
        assertEquals("Tk 0.00", formatCallCost("outgoing", null, 90, null))
    }
}
