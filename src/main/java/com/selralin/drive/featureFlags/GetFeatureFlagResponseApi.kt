package com.selralin.drive.featureFlags

// Defines the raw response directly as given by the API (sent by the API)
data class GetFeatureFlagResponseApi(val result: GetFeatureFlagResult)
