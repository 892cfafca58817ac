/*
 * Holds HOS and team HOS as strings plus a nullable error, parsed from JSON.
 */
package com.selralin.drive.contentProvider

data class HOSDataResponse(
    val KEY_HOS: String,
    val KEY_TEAM_HOS: String,
    val KEY_ERROR: String?
)
