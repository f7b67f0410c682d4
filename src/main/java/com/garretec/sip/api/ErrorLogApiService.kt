/*
 * Retrofit endpoint that posts one error log as a JSON body and returns raw JSON.
 */
package com.garretec.sip.api

import com.google.gson.JsonObject
import retrofit2.http.Body
import retrofit2.http.POST

interface ErrorLogApiService {
    @POST("api/mobile/error-logs")
    suspend fun syncErrorLog(@Body body: JsonObject): JsonObject
}
