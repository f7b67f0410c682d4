/*
 * Holds one call's record as an immutable data class, and every field has a default, so an
 * instance can be built from any subset of named arguments.
 */
package com.garretec.sip.history

/**
 * Each timestamp default is read from the wall clock in milliseconds when the object is built, and
 * each is read separately, so the readings can differ slightly.
 */
data class CallHistoryEntity(
    val id: Long = 0,
    val agentId: Long? = null,
    val sipUsername: String = "",
    val customerNumber: String = "",
    val callType: String = "",
    val callStatus: String = "",
    val startedAt: Long = System.currentTimeMillis(),
    val answeredAt: Long? = null,
    val endedAt: Long? = null,
    val duration: Long = 0,
    val ratePerMinute: Double? = null,
    val costAmount: Double? = null,
    val networkType: String = "",
    val deviceInfo: String = "",
    val recordingFilePath: String? = null,
    val recordingMimeType: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val sipCallId: String = ""
)
