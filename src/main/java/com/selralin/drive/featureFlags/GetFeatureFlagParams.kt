package com.selralin.drive.featureFlags

// Defines the parameters for the API call (requested when getting data the API)
data class GetFeatureFlagParams(val flag: String,val database:String)
