/*
 * Holds speech arguments; getters fill defaults when rate or language is null.
 */
package com.selralin.mobile.sdk.models

data class NativeSpeakArgument(
    val text: String?,
    val rate: Float?,
    val lang: String?,
) {
    /**
     * Null text throws instead of getting a default.
     */
    @Throws(Exception::class)
    fun getSpeechText() = text ?: throw Exception("Speech text can't be null")
    fun getSpeechRate() = rate ?: 1F
    fun getSpeechLang() = lang ?: "en_US"
}
