package com.selralin.sharedcode.featureFlags

/**
 * The full response from the `GetFeatureFlag` endpoint
 */
data class GetFeatureFlagResponseApi(val result: GetFeatureFlagResult)
