/*
 * One section of a legal document: a heading and its body text.
 */
package com.garretec.sip

internal data class LegalSection(
    val heading: String,
    val body: String
)
