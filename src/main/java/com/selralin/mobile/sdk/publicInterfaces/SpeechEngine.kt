/*
 * Contract that takes text with a rate and language, plus a separate shutdown method.
 */
package com.selralin.mobile.sdk.publicInterfaces

interface SpeechEngine {
    fun speak(text: String, rate: Float, language: String)
    fun shutdown()
}
