/*
 * The legal documents the app can show, each with its display title.
 */
package com.garretec.sip

enum class LegalDocumentType(val title: String) {
    TERMS("Terms & Conditions"),
    PRIVACY("Privacy Policy")
}
