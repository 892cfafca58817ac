package com.selralin.sharedcode.featureFlags

/**
 * The parameters for calling the `GetFeatureFlag` endpoint
 *
 * @param flag The flag to be passed to `GetFeatureFlag`
 * @param database The database to be passed to `GetFeatureFlag`
 */
data class GetFeatureFlagParams(
    val flag: String,
    val database: String
)
