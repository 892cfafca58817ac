package com.selralin.keyless

/**
 * Contains information needed to create a virtual key
 *
 * @property bleServiceUUID BLE service UUID that will be used to connect with device
 * @property reservationPrivateKey the private key needed to perform sign operations
 * @property reservationModulusHash part of the modulus hash that's used to sign data
 * @property tenantModulusHash hash of tenant modulus hash that's exchanged with the device
 * @property reservationToken the reservation token that's included in challenge/response
 * @property reservationTokenSignature signature produced by key generation service
 * @property logIngestionServiceKey the log ingestion service key
 */
data class KeylessTokenInfo(
    val bleServiceUUID: String,
    val reservationPrivateKey: String,
    val reservationModulusHash: ByteArray,
    val tenantModulusHash: ByteArray,
    val reservationToken: ByteArray,
    val reservationTokenSignature: ByteArray,
    var logIngestionServiceKey: String? = null
) {

    /**
     * Overridden because a data class compares ByteArray properties by reference; these compare
     * array contents instead.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as KeylessTokenInfo

        if (bleServiceUUID != other.bleServiceUUID) return false
        if (reservationPrivateKey != other.reservationPrivateKey) return false
        if (!reservationModulusHash.contentEquals(other.reservationModulusHash)) return false
        if (!tenantModulusHash.contentEquals(other.tenantModulusHash)) return false
        if (!reservationToken.contentEquals(other.reservationToken)) return false
        if (!reservationTokenSignature.contentEquals(other.reservationTokenSignature)) return false
        // A null log ingestion key and an empty one count as equal, so the mutable key being unset
        // or blank does not change equality.
        if ((logIngestionServiceKey ?: "") != (other.logIngestionServiceKey ?: "")) return false

        return true
    }

    /**
     * Must stay in step with equals: contents hash for arrays and null key hashed as the empty
     * string, so equal objects always hash alike.
     */
    override fun hashCode(): Int {
        var result = bleServiceUUID.hashCode()
        result = 31 * result + reservationPrivateKey.hashCode()
        result = 31 * result + reservationModulusHash.contentHashCode()
        result = 31 * result + tenantModulusHash.contentHashCode()
        result = 31 * result + reservationToken.contentHashCode()
        result = 31 * result + reservationTokenSignature.contentHashCode()
        result = 31 * result + (logIngestionServiceKey ?: "").hashCode()
        return result
    }
}
