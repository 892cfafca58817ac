/*
 * Pairs an API method name with the feature-flag parameters it sends.
 */
package com.selralin.drive.featureFlags

data class ApiRequest(
    val method: String,
    val params: GetFeatureFlagParams
)
