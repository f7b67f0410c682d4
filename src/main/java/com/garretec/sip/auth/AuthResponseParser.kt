/*
 * Turns a login or profile JSON response into a SessionSnapshot that holds the token, the user
 * profile and the SIP accounts. parseSession checks several places where each value may sit: keys
 * at the top level, under "data", and on the user or agent object. It takes the first one that is
 * present. Small extension helpers read each field and return null for a missing, JSON-null, blank
 * or unreadable value instead of throwing, so a missing field never stops the parse.
 */
package com.garretec.sip.auth

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.garretec.sip.sip.SipAccountConfig

object AuthResponseParser {
    /**
     * The token is looked for in order: top-level "access_token", then "token", then
     * "data.access_token". If none is present, existingToken is used, so a response without a
     * token keeps the caller's current token.
     */
    fun parseSession(json: JsonObject, existingToken: String? = null): SessionSnapshot {
        val token = json.optString("access_token")
            ?: json.optString("token")
            ?: json.optObject("data")?.optString("access_token")
            ?: existingToken

        val userJson = json.optObject("user")
            ?: json.optObject("agent")
            ?: json.optObject("data")?.optObject("user")
            ?: json.optObject("data")?.optObject("agent")
        // This unwraps one more level of nesting. For {"data":{"user":{"user":{...}}}} the inner
        // object becomes the profile.
        val user = userJson?.let { it.optObject("user") ?: it.optObject("agent") ?: it }

        val role = json.optString("role")
            ?: user?.optString("role")
            ?: user?.optObject("role")?.optString("name")
        val callRate = resolveCallRate(json, user)

        val accounts = findSipAccounts(json, user)
        // An explicit single SIP object wins. Otherwise the first entry of the parsed list becomes
        // the active account, or null if the list is empty.
        val activeSip = findSipObject(json, user)?.let(::parseSipAccount)
            ?: accounts.firstOrNull()

        return SessionSnapshot(
            token = token,
            user = user?.let {
                UserProfile(
                    id = it.optLong("id"),
                    name = it.optString("name").orEmpty(),
                    email = it.optString("email"),
                    phone = it.optString("phone") ?: it.optString("mobile"),
                    role = role,
                    callRate = callRate,
                    currentBalance = it.optDouble("current_balance")
                )
            },
            sipAccount = activeSip,
            sipAccounts = accounts,
            message = json.optString("message")
        )
    }

    /**
     * The candidates are checked top level first, then "data", then the user object. An empty {}
     * is skipped, so the next candidate is used.
     */
    private fun findSipObject(root: JsonObject, user: JsonObject?): JsonObject? =
        listOfNotNull(
            root.optObject("sip_account"),
            root.optObject("assigned_sip_account"),
            root.optObject("active_sip_account"),
            root.optObject("data")?.optObject("sip_account"),
            root.optObject("data")?.optObject("assigned_sip_account"),
            user?.optObject("sip_account"),
            user?.optObject("assigned_sip_account"),
            user?.optObject("active_sip_account"),
            user?.optObject("sip")
        ).firstOrNull { it.entrySet().isNotEmpty() }

    private fun findSipAccounts(root: JsonObject, user: JsonObject?): List<SipAccountConfig> {
        val arrays = listOfNotNull(
            root.optArray("sip_accounts"),
            root.optObject("data")?.optArray("sip_accounts"),
            user?.optArray("sip_accounts")
        )
        // Non-object array elements are dropped. Duplicates share username, server and domain,
        // with a missing domain counted as empty, and only the first of them is kept. For example,
        // two entries "100" on "pbx" with no domain collapse into one.
        return arrays.flatMap { array ->
            array.mapNotNull { element ->
                element.takeIf { it.isJsonObject }?.asJsonObject?.let(::parseSipAccount)
            }
        }.distinctBy { "${it.sipUsername}|${it.sipServer}|${it.sipDomain.orEmpty()}" }
    }

    /**
     * A missing username or password becomes "". Transport defaults to "UDP". Server and domain
     * each fall back to the other's keys, so a lone "domain" fills both fields.
     */
    private fun parseSipAccount(json: JsonObject): SipAccountConfig =
        SipAccountConfig(
            sipUsername = json.optString("sip_username") ?: json.optString("username") ?: "",
            sipPassword = json.optString("sip_password") ?: json.optString("password") ?: "",
            sipServer = json.optString("sip_server") ?: json.optString("server") ?: json.optString("sip_domain") ?: json.optString("domain") ?: "",
            sipTransport = json.optString("sip_transport") ?: json.optString("transport") ?: "UDP",
            sipDomain = json.optString("sip_domain") ?: json.optString("domain") ?: json.optString("sip_server") ?: json.optString("server"),
            outboundProxy = json.optString("outbound_proxy"),
            callRate = json.optDouble("call_rate"),
            status = json.optString("status") ?: json.optString("sip_status")
        )

    /**
     * A rate on the user or its profile takes precedence over one at the top level or under
     * "data".
     */
    private fun resolveCallRate(root: JsonObject, user: JsonObject?): Double? =
        listOfNotNull(
            user?.optDouble("call_rate"),
            user?.optObject("profile")?.optDouble("call_rate"),
            root.optDouble("call_rate"),
            root.optObject("data")?.optDouble("call_rate"),
            root.optObject("data")?.optObject("profile")?.optDouble("call_rate")
        ).firstOrNull()

    private fun JsonObject.optObject(name: String): JsonObject? = get(name)?.takeIf { it.isJsonObject }?.asJsonObject

    private fun JsonObject.optArray(name: String): JsonArray? = get(name)?.takeIf { it.isJsonArray }?.asJsonArray

    /**
     * A blank string counts as absent, so a "" token falls through to the next fallback key. A
     * value that cannot be read as a string, such as an object, gives null.
     */
    private fun JsonObject.optString(name: String): String? =
        get(name)?.takeIf { !it.isJsonNull }?.safeAsString()?.takeIf { it.isNotBlank() }

    /**
     * A numeric string such as "42" still parses. A value that cannot be converted gives null.
     */
    private fun JsonObject.optLong(name: String): Long? =
        get(name)?.takeIf { !it.isJsonNull }?.let { runCatching { it.asLong }.getOrNull() }

    private fun JsonObject.optDouble(name: String): Double? =
        get(name)?.takeIf { !it.isJsonNull }?.let { runCatching { it.asDouble }.getOrNull() }

    private fun JsonObject.optInt(name: String): Int? =
        get(name)?.takeIf { !it.isJsonNull }?.let { runCatching { it.asInt }.getOrNull() }

    private fun JsonElement.safeAsString(): String? =
        runCatching { asString }.getOrNull()
}
