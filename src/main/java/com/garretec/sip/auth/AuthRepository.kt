/*
 * Logs in through the auth API, stores the session it returns and publishes that session as a
 * StateFlow, which starts from what storage holds when the repository is built. login posts the
 * credentials, parses the reply, saves it, then fetches the profile and saves that as well.
 * refreshProfile repeats only the profile step, using the stored token. Both paths pass failures
 * through mapError, which turns a 401 into TokenExpiredException and other HTTP or network errors
 * into readable messages. Each storage write here is followed by the matching flow update, so the
 * two stay in step.
 */
package com.garretec.sip.auth

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.garretec.sip.api.AuthApiService
import com.garretec.sip.storage.SecureSessionStorage
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import retrofit2.HttpException

class AuthRepository(
    private val authApi: AuthApiService,
    private val storage: SecureSessionStorage,
    private val gson: Gson
) {
    private val _session = MutableStateFlow(storage.readSession())
    val session: StateFlow<SessionSnapshot> = _session.asStateFlow()

    suspend fun login(identifier: String?, password: String?): Result<AuthResult> {
        return runCatching {
            // The identifier is sent under each of these field names.
            val body = JsonObject().apply {
                addProperty("login", identifier)
                addProperty("email_or_phone", identifier)
                addProperty("email", identifier)
                addProperty("phone", identifier)
                addProperty("mobile", identifier)
                addProperty("username", identifier)
                addProperty("password", password)
            }
            val response = authApi.login(body)
            val parsed = AuthResponseParser.parseSession(response)
            // A reply with no token counts as a failure even though the HTTP call succeeded, and
            // the server's own message is preferred as the error text.
            if (parsed.token.isNullOrBlank()) {
                throw IllegalStateException(parsed.message ?: "Login succeeded but no Passport token was returned.")
            }
            // The parsed session is saved and published before the profile call, so the token is
            // already persisted if that call fails.
            storage.saveSession(parsed)
            _session.value = parsed
            // Keep the login session when the profile fetch fails.
            val fresh = getFreshProfile(parsed.token).getOrNull() ?: parsed
            storage.saveSession(fresh)
            _session.value = fresh
            AuthResult(fresh, true)
        }.mapError()
    }

    suspend fun refreshProfile(): Result<SessionSnapshot> {
        val token = storage.token
        if (token.isNullOrBlank()) return Result.failure(IllegalStateException("No Passport token found."))
        return getFreshProfile(token).also { result ->
            result.getOrNull()?.let {
                storage.saveSession(it)
                _session.value = it
            }
            // A 401 from the profile call arrives as TokenExpiredException and wipes the stored
            // session, while any other failure leaves it in place.
            if (result.exceptionOrNull() is TokenExpiredException) clearSession()
        }
    }

    fun clearSession() {
        storage.clear()
        _session.value = SessionSnapshot()
    }

    private suspend fun getFreshProfile(token: String?): Result<SessionSnapshot> {
        return runCatching {
            val response = authApi.getMobileProfile()
            // The copy puts the caller's token on the result, whatever the profile reply contains.
            AuthResponseParser.parseSession(response, token).copy(token = token)
        }
            .recoverCatching { throwable ->
                if (throwable is HttpException && throwable.code() == 401) {
                    throw TokenExpiredException()
                }
                throw throwable
            }
            .mapError()
    }

    private fun <T> Result<T>.mapError(): Result<T> {
        val throwable = exceptionOrNull() ?: return this
        // Example: an HttpException 500 whose body is {"message":"Bad input"} becomes
        // Exception("Bad input"), with an empty body it becomes "Server error 500.", an
        // IOException becomes the network message, and anything else passes through unchanged.
        val mapped = when {
            throwable is TokenExpiredException -> throwable
            throwable is HttpException && throwable.code() == 401 -> TokenExpiredException()
            throwable is HttpException -> Exception(parseHttpErrorMessage(throwable) ?: "Server error ${throwable.code()}.")
            throwable is IOException -> Exception("Network disconnected. Please check your internet connection.")
            else -> throwable
        }
        return Result.failure(mapped)
    }

    private fun parseHttpErrorMessage(throwable: HttpException): String? {
        // Reading the error body can throw, so it is wrapped, and a blank or unreadable body
        // yields null.
        val raw = runCatching { throwable.response()?.errorBody()?.string() }.getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?: return null
        // A body that is not a JSON object is returned as raw text.
        val json = runCatching { JsonParser.parseString(raw).asJsonObject }.getOrNull() ?: return raw
        // Lookup order is message, then error, then the first entry of errors; for example
        // {"errors":{"email":["Taken"]}} gives "Taken".
        return json.optString("message")
            ?: json.optString("error")
            ?: json.optObject("errors")
                ?.entrySet()
                ?.firstOrNull()
                ?.value
                ?.firstArrayStringOrNull()
            ?: raw
    }
}

/**
 * Only non-blank string primitives come back; numbers, booleans, JSON null and nested values give
 * null.
 */
internal fun JsonObject.optString(key: String): String? {
    val value = get(key) ?: return null
    return if (value.isJsonPrimitive && value.asJsonPrimitive.isString && value.asString.isNotBlank()) value.asString else null
}

internal fun JsonObject.optObject(key: String): JsonObject? {
    val value = get(key) ?: return null
    return if (value.isJsonObject) value.asJsonObject else null
}

/**
 * Only the first element is checked, so ["", "x"] gives null rather than "x".
 */
internal fun JsonElement.firstArrayStringOrNull(): String? {
    if (!isJsonArray || asJsonArray.size() == 0) return null
    val first = asJsonArray.firstOrNull() ?: return null
    return if (!first.isJsonNull && first.isJsonPrimitive && first.asJsonPrimitive.isString && first.asString.isNotBlank()) {
        first.asString
    } else null
}
