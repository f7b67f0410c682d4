/*
 * Retrofit endpoint that uploads one call log as multipart text fields plus an optional audio file
 * part, and returns the server's raw JSON reply.
 */
package com.garretec.sip.api

import com.google.gson.JsonObject
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap

interface CallApiService {
    @Multipart
    @POST("api/mobile/call-logs")
    suspend fun syncCallLog(
        @PartMap fields: Map<String, @JvmSuppressWildcards RequestBody>,
        @Part audio: MultipartBody.Part?
    ): JsonObject
}
