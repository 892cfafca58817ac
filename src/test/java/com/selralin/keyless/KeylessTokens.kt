package com.selralin.keyless

import com.google.protobuf.ByteString
import unnamed.CarshareTokenOuterClass.CarshareToken
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.util.Base64
import java.util.UUID

/** Keyless tokens as the reservation service would issue them, signed with a key made here. */
object KeylessTokens {
    val keyPair: KeyPair by lazy { KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair() }
    val serviceId: String = UUID.randomUUID().toString()
    const val RESERVATION = """{"virtualKeyId":"vk-42","deviceSerialNumber":"G9A1B2C3D4E5"}"""

    fun pemPrivateKey(): String =
        "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(keyPair.private.encoded) + "\n-----END PRIVATE KEY-----"

    fun jwt(federation: String): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        return listOf("""{"alg":"none"}""", """{"federation":"$federation","sub":"x"}""", "sig")
            .joinToString(".") { encoder.encodeToString(it.toByteArray()) }
    }

    fun token(loggingToken: String = jwt("fed-1"), reservation: String = RESERVATION, privateKey: String = pemPrivateKey()): String {
        val modulusHash = MessageDigest.getInstance("SHA-256").digest((keyPair.public as RSAPublicKey).modulus.toByteArray())
        val signature = Signature.getInstance("SHA256withRSA").run {
            initSign(keyPair.private); update(reservation.toByteArray()); sign()
        }
        val token = CarshareToken.newBuilder()
            .setBleServiceUuid(serviceId)
            .setReservationPrivateKey(privateKey)
            .setReservationModulusHash(ByteString.copyFrom(modulusHash))
            .setTenantModulusHash(ByteString.copyFrom(modulusHash))
            .setReservationToken(ByteString.copyFromUtf8(reservation))
            .setReservationTokenSignature(ByteString.copyFrom(signature))
            .setSdkLoggingToken(loggingToken)
            .build()
        return Base64.getEncoder().encodeToString(token.toByteArray())
    }
}
