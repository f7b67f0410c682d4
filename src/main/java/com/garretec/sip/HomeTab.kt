/*
 * The four tabs the home screen can show: dialer, contacts, history, settings.
 */
package com.garretec.sip

enum class HomeTab {
    DIALER,
    CONTACTS,
    HISTORY,
    SETTINGS
}
