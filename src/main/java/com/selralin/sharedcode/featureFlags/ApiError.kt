/*
 * Closed set of Exception subtypes for API failures, so a when over ApiError can be exhaustive.
 */
package com.selralin.sharedcode.featureFlags

sealed class ApiError: Exception() {
    data class Unknown(val error: Throwable?): ApiError()

    data class InvalidUrl(val url: String): ApiError()

    object CouldNotEncodeJson: ApiError()
}
