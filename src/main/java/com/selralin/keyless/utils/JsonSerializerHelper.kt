package com.selralin.keyless.utils

import kotlinx.serialization.json.Json

/**
 * Shared so that every decode in the library uses the same settings.
 */
object JsonSerializerHelper {
    /**
     * Ignores keys the target class lacks: a JWT carries more claims than the library reads.
     */
    val defaultFormat: Json = Json { ignoreUnknownKeys = true }
}
