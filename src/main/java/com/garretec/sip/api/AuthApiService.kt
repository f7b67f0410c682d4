/*
 * Retrofit endpoints that post login credentials as a JSON body and fetch the mobile profile, both
 * returning raw JSON.
 */
package com.garretec.sip.api

import com.google.gson.JsonObject
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface AuthApiService {
    @POST("api/login")
    suspend fun login(@Body body: JsonObject): JsonObject

    @GET("api/mobile/profile")
    suspend fun getMobileProfile(): JsonObject
}
