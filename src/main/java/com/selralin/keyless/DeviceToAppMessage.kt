/*
 * Pairs a success flag with a StatusDataError value.
 */
package com.selralin.keyless

import com.selralin.keyless.statusdataerror.StatusDataError

data class DeviceToAppMessage(
    val success: Boolean,
    val error: StatusDataError
)
