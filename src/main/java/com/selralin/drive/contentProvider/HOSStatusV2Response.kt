/*
 * Holds one HOSContract.HOSStatusV2, a list of them for the team, and a nullable error, filled
 * from JSON.
 */
package com.selralin.drive.contentProvider

import java.util.ArrayList

import org.opencabstandard.provider.HOSContract

data class HOSStatusV2Response (
    val KEY_HOS: HOSContract.HOSStatusV2,
    val KEY_TEAM_HOS: ArrayList<HOSContract.HOSStatusV2>,
    val KEY_ERROR: String?
)
