/*
 * Turns one call's record into the pieces of a multipart upload: plain-text form fields, an
 * optional audio file part, and a short JSON string for logs. The three conversions share only the
 * immutable properties, so they can run in any order, and a caller combines the fields and the
 * audio part into one request.
 */
package com.garretec.sip.calls

import com.google.gson.JsonObject

import java.io.File

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

data class CallSyncPayload(
    val callId: String,
    val callType: String,
    val callStatus: String,
    val customerNumber: String,
    val sipUsername: String,
    val agentId: Long?,
    val networkType: String,
    val startedAt: Long,
    val durationSeconds: Long = 0L,
    val ratePerMinute: Double? = null,
    val costAmount: Double? = null,
    val answeredAt: Long? = null,
    val endedAt: Long? = null,
    val deviceInfo: String? = null,
    val createdAt: Long? = null,
    val updatedAt: Long? = null,
    val audioFilePath: String? = null,
    val audioMimeType: String? = null,
) {
    fun toMultipartFields(): Map<String, RequestBody> {
        val fields = mutableMapOf<String, RequestBody>()
        // The same call id is sent under two keys, just as the customer number is below, so either
        // key name finds it.
        fields["call_id"] = part(callId)
        fields["sip_call_id"] = part(callId)
        fields["call_type"] = part(callType)
        fields["call_status"] = part(callStatus)
        fields["phone_number"] = part(customerNumber)
        fields["customer_number"] = part(customerNumber)
        fields["sip_username"] = part(sipUsername)
        // Null optional values are left out of the map entirely rather than sent as empty parts.
        agentId?.let { fields["agent_id"] = part(it.toString()) }
        fields["network_type"] = part(networkType)
        fields["started_at"] = part(startedAt.toString())
        fields["duration_seconds"] = part(durationSeconds.toString())
        ratePerMinute?.let { fields["rate_per_minute"] = part(it.toString()) }
        // Unlike the other optional numbers, cost is always sent, so a null cost goes out as
        // "0.0".
        fields["cost_amount"] = part((costAmount ?: 0.0).toString())
        answeredAt?.let { fields["answered_at"] = part(it.toString()) }
        endedAt?.let { fields["ended_at"] = part(it.toString()) }
        deviceInfo?.let { fields["device_info"] = part(it) }
        createdAt?.let { fields["created_at"] = part(it.toString()) }
        updatedAt?.let { fields["updated_at"] = part(it.toString()) }
        return fields
    }

    // Returns null when there is no recording or the file is missing or empty.
    fun toAudioPart(): MultipartBody.Part? {
        val path = audioFilePath ?: return null
        val file = File(path)
        // The file is only checked here; its body streams from disk when the request is written,
        // so it must still exist then.
        if (!file.exists() || file.length() <= 0L) return null
        // A missing MIME type falls back to audio/mp4; a malformed one makes toMediaType throw.
        val mediaType = (audioMimeType ?: "audio/mp4").toMediaType()
        return MultipartBody.Part.createFormData(
            name = "audio",
            filename = file.name,
            body = file.asRequestBody(mediaType),
        )
    }

    fun toLogSummary(): String =
        JsonObject().apply {
            addProperty("call_id", callId)
            addProperty("call_status", callStatus)
            addProperty("customer_number", customerNumber)
            addProperty("sip_username", sipUsername)
            addProperty("audio_file_path", audioFilePath)
        }.toString()

    /**
     * Every form field is sent with a text/plain media type.
     */
    private fun part(value: String): RequestBody = value.toRequestBody("text/plain".toMediaType())
}
