@file:JvmName("AuthRepositoryKt")

package com.garretec.sip.auth

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * Null for missing, non-string or blank values, so callers can chain alternatives with ?:.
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
 * Null unless this is a non-empty array whose first item is a non-blank string.
 */
internal fun JsonElement.firstArrayStringOrNull(): String? {
    if (!isJsonArray || asJsonArray.size() == 0) return null
    val first = asJsonArray.firstOrNull() ?: return null
    return if (!first.isJsonNull && first.isJsonPrimitive && first.asJsonPrimitive.isString && first.asString.isNotBlank()) {
        first.asString
    } else null
}
