/*
 * Extracts the federation claim from a JWT. The token is split on dots, and the middle segment is
 * base64url-decoded to UTF-8 JSON, then deserialized into KeylessClaims. Every failure comes back
 * as Result.failure instead of being thrown.
 */
package com.selralin.keyless

import android.util.Base64
import com.selralin.keyless.utils.JsonSerializerHelper
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import java.nio.charset.StandardCharsets

object KeylessJwtDecoder {

    @Serializable
    data class KeylessClaims(val federation: String)

    @JvmStatic
    internal fun decodeBase64(base64String: String): String {
        /**
         * The flags accept the URL-safe alphabet with padding omitted, which is how JWT segments
         * are encoded.
         */
        return String(
            Base64.decode(base64String, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING),
            StandardCharsets.UTF_8
        )
    }

    @JvmStatic
    internal fun extractClaims(token: String?): Result<KeylessClaims> {
        // A null token yields a failure rather than an exception.
        if (token == null) {
            return Result.failure(Exception("null token provided"))
        }
        return try {
            val parts = token.split(".")
            // Exactly three segments are required, so "a.b" or "a.b.c.d" fail; the
            // IllegalArgumentException is caught below.
            require(parts.size == 3) { "invalid jwt token provided" }
            val payload = decodeBase64(parts[1])
            // JSON errors are rewrapped as SerializationException with the original as cause, then
            // caught by the outer handler.
            val claims = try {
                JsonSerializerHelper.defaultFormat.decodeFromString<KeylessClaims>(payload)
            } catch (e: Exception) {
                throw SerializationException("Failed to deserialize JSON string", e)
            }
            Result.success(claims)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
