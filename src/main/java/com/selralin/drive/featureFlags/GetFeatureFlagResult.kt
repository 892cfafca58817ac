package com.selralin.drive.featureFlags

// Defines the result obtained from the raw response
data class GetFeatureFlagResult(
    val name: String,
    val isEnabled: Boolean
)
