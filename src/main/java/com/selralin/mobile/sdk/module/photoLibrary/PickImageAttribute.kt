/*
 * Bundles an input string, a nullable Uri that can be reassigned later, and a result callback.
 */
package com.selralin.mobile.sdk.module.photoLibrary

import android.net.Uri

data class PickImageAttribute (
    val input: String,
    var uri: Uri?,
    val callback: (Any?) -> Unit
)
