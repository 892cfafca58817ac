package com.selralin.sharedcode.featureFlags

/**
 * The inner data result of the `GetFeatureFlag` response
 */
data class GetFeatureFlagResult(
    val name: String,
    val isEnabled: Boolean
)
