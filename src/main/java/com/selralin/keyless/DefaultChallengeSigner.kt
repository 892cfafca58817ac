package com.selralin.keyless

import android.util.Base64
import java.math.BigInteger
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.InvalidKeySpecException
import java.security.spec.PKCS8EncodedKeySpec

/**
 * SHA256withRSA over the message with the token's reservation private key, given as PEM or bare
 * base64, in PKCS#8 or PKCS#1 form.
 */
internal class DefaultChallengeSigner : ChallengeSigner {

    override fun sign(message: ByteArray, key: String): ByteArray {
        // Drops the -----BEGIN/END ...----- lines so that PEM and bare base64 decode alike.
        val der = Base64.decode(key.replace(PEM_LINE, ""), Base64.DEFAULT)
        val keyFactory = KeyFactory.getInstance("RSA")
        // PKCS#8 is tried first. A PKCS#1 key fails with InvalidKeySpecException and is parsed
        // again once wrapped.
        val privateKey = try {
            keyFactory.generatePrivate(PKCS8EncodedKeySpec(der))
        } catch (_: InvalidKeySpecException) {
            keyFactory.generatePrivate(PKCS8EncodedKeySpec(pkcs1ToPkcs8(der)))
        }
        return Signature.getInstance("SHA256withRSA").run {
            initSign(privateKey)
            update(message)
            sign()
        }
    }

    /**
     * Wraps a PKCS#1 RSAPrivateKey in a PKCS#8 PrivateKeyInfo: version 0, the rsaEncryption
     * algorithm, and the key as an octet string.
     */
    private fun pkcs1ToPkcs8(pkcs1: ByteArray): ByteArray =
        derElement(0x30, byteArrayOf(0x02, 0x01, 0x00) + RSA_ALGORITHM_ID + derElement(0x04, pkcs1))

    private fun derElement(tag: Int, content: ByteArray): ByteArray {
        // DER short form: a single length byte for contents under 128 bytes.
        val length = if (content.size < 0x80) {
            byteArrayOf(content.size.toByte())
        } else {
            // DER long form: 0x80 plus the count of length bytes, then the length in big-endian
            // order. The sign byte is dropped, so 300 gives 82 01 2C and 200 gives 81 C8.
            val bytes = BigInteger.valueOf(content.size.toLong()).toByteArray().dropWhile { it == 0.toByte() }
            byteArrayOf((0x80 or bytes.size).toByte()) + bytes
        }
        return byteArrayOf(tag.toByte()) + length + content
    }

    companion object {
        private val PEM_LINE = Regex("-----[A-Z ]+-----")
        private val RSA_ALGORITHM_ID = intArrayOf(
            0x30, 0x0d, 0x06, 0x09, 0x2a, 0x86, 0x48, 0x86, 0xf7, 0x0d, 0x01, 0x01, 0x01, 0x05, 0x00
        ).toByteArray()
    }
}
