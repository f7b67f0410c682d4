/*
 * Checks how AuthRepository turns API failures into messages and when it clears the saved session.
 * Every repository here wraps an API object whose calls all throw one chosen error, over a real
 * SecureSessionStorage. The tests therefore read both the returned failure and what storage holds
 * afterwards.
 */
package com.garretec.sip.auth

import androidx.test.core.app.ApplicationProvider
import com.garretec.sip.api.AuthApiService
import com.garretec.sip.storage.SecureSessionStorage
import com.garretec.sip.testing.StandInRunner
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import retrofit2.HttpException
import retrofit2.Response

@RunWith(StandInRunner::class)
class AuthRepositoryTest {
    private val gson = Gson()
    private val storage = SecureSessionStorage(ApplicationProvider.getApplicationContext(), gson)

    /** Every call of this API fails with [error]. */
    private fun repository(error: Throwable) = AuthRepository(
        object : AuthApiService {
            override suspend fun login(body: JsonObject): JsonObject = throw error
            override suspend fun getMobileProfile(): JsonObject = throw error
        },
        storage,
        gson,
    )

    /**
     * Builds the HttpException Retrofit raises for a non-2xx response with the given status code
     * and a JSON-typed body.
     */
    private fun http(code: Int, body: String) =
        HttpException(Response.error<Any>(code, body.toResponseBody("application/json".toMediaType())))

    /**
     * Returns the failure from login's Result, or null if login succeeded.
     */
    private fun loginError(error: Throwable) = runBlocking { repository(error).login("a@example.com", "pw").exceptionOrNull() }

    @Test
    fun loginFailuresCarryTheServersMessageOrTheNetworkMessage() {
        // A non-blank message is preferred over error.
        assertEquals("Bad", loginError(http(422, """{"message":"Bad","error":"E"}"""))?.message)
        // A blank message counts as missing, so error is used.
        assertEquals("E", loginError(http(422, """{"message":" ","error":"E"}"""))?.message)
        // With neither message nor error, the first entry under errors is used.
        assertEquals("Taken", loginError(http(422, """{"errors":{"email":["Taken"]}}"""))?.message)
        // An errors object with no entry to use leaves the raw body as the message.
        assertEquals("""{"errors":{"email":[]}}""", loginError(http(422, """{"errors":{"email":[]}}"""))?.message)
        // A body that is not JSON is passed through unchanged.
        assertEquals("<h1>Down</h1>", loginError(http(502, "<h1>Down</h1>"))?.message)
        // An empty body falls back to a message built from the status code.
        assertEquals("Server error 500.", loginError(http(500, ""))?.message)
        // A 401 becomes TokenExpiredException rather than a plain message.
        assertTrue(loginError(http(401, """{"message":"Unauthenticated."}""")) is TokenExpiredException)
        assertEquals("Network disconnected. Please check your internet connection.", loginError(IOException())?.message)
        // None of the failed logins left a token in storage.
        assertNull(storage.readSession().token)
    }

    @Test
    fun onlyAnExpiredTokenClearsTheSavedSession() {
        storage.saveSession(SessionSnapshot(token = "saved"))
        // A network failure fails the refresh but keeps the saved token.
        val offline = repository(IOException())
        assertTrue(runBlocking { offline.refreshProfile() }.isFailure)
        assertEquals("saved", offline.session.value.token)

        // Only a 401 clears the token, both in storage and in the in-memory session, and it asks
        // the user to log in again.
        val expired = repository(http(401, """{"message":"Unauthenticated."}"""))
        val result = runBlocking { expired.refreshProfile() }
        assertEquals("Your session has expired. Please log in again.", result.exceptionOrNull()?.message)
        assertNull(storage.readSession().token)
        assertNull(expired.session.value.token)
    }
}
