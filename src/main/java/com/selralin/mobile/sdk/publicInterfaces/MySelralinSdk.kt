/*
 * Declares a settable, nullable, no-argument callback property named webAppLoadFailed.
 */
package com.selralin.mobile.sdk.publicInterfaces

interface MySelralinSdk {
    var webAppLoadFailed: (() -> Unit)?
}
