package com.selralin.keyless

/**
 * Signs the device's challenge with the reservation's private key.
 */
internal interface ChallengeSigner {
    /**
     * Returns the raw signature bytes. key is the token's private key text.
     */
    fun sign(message: ByteArray, key: String): ByteArray
}
