/*
 * Function object mapping any argument, including null, to null.
 */
package com.garretec.sip

internal object NoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
