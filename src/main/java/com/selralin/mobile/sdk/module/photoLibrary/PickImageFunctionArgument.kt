/*
 * Holds an optional Size and file name, both null when omitted.
 */
package com.selralin.mobile.sdk.module.photoLibrary

import com.selralin.mobile.sdk.models.Size

data class PickImageFunctionArgument (
    val size: Size? = null,
    val fileName: String? = null
)
