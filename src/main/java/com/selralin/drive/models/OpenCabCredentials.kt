package com.selralin.drive.models

import com.selralin.mobile.sdk.models.publicModels.SelralinCredentials

/**
 * Binds a path to SelralinCredentials; equality compares both path and credentials.
 */
data class OpenCabCredentials(val path: String, val credentials: SelralinCredentials)
