/*
 * Thrown with a fixed message that asks the user to log in again.
 */
package com.garretec.sip.auth

class TokenExpiredException : Exception("Your session has expired. Please log in again.")
