package com.garretec.sip

/**
 * Maps any argument, including null, to null; Nothing? allows no other result.
 */
internal object HistoryItemsLambda : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
