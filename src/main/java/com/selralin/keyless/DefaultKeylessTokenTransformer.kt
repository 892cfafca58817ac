package com.selralin.keyless

import android.util.Base64
import com.selralin.keyless.utils.JsonSerializerHelper
import unnamed.CarshareTokenOuterClass.CarshareToken

/**
 * Reads a keyless token: base64 of a [CarshareToken]. Bad base64 throws IllegalArgumentException,
 * bad protobuf InvalidProtocolBufferException.
 */
class DefaultKeylessTokenTransformer : TokenTransformer {

    override fun transform(token: String): KeylessTokenInfo {
        // A bad string or bad bytes propagate to the caller, as the class comment describes.
        val carshareToken = CarshareToken.parseFrom(Base64.decode(token, Base64.DEFAULT))
        // The byte fields are copied out of the protobuf ByteStrings into plain arrays.
        return KeylessTokenInfo(
            bleServiceUUID = carshareToken.bleServiceUuid,
            reservationPrivateKey = carshareToken.reservationPrivateKey,
            reservationModulusHash = carshareToken.reservationModulusHash.toByteArray(),
            tenantModulusHash = carshareToken.tenantModulusHash.toByteArray(),
            reservationToken = carshareToken.reservationToken.toByteArray(),
            reservationTokenSignature = carshareToken.reservationTokenSignature.toByteArray(),
            logIngestionServiceKey = carshareToken.sdkLoggingToken
        )
    }

    /**
     * The reservation token is the JSON that names the virtual key and the device; anything else
     * gives "Unset" for both, since this runs outside any error handling.
     */
    override fun getVirtualKeyInfo(tokenInfo: KeylessTokenInfo): VirtualKeyInfo = try {
        // Decodes the bytes as UTF-8 JSON. Unknown claims are skipped by defaultFormat.
        JsonSerializerHelper.defaultFormat.decodeFromString<VirtualKeyInfo>(String(tokenInfo.reservationToken, Charsets.UTF_8))
    } catch (_: Exception) {
        // Any failure, such as bad JSON or a missing field, gives the same Unset pair. A caller
        // cannot tell this apart from a token that names Unset.
        VirtualKeyInfo(virtualKeyId = UNSET, deviceSerialNumber = UNSET)
    }

    private companion object {
        const val UNSET = "Unset"
    }
}
