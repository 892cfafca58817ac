package com.selralin.keyless

import com.google.protobuf.InvalidProtocolBufferException
import com.selralin.keyless.statusdataerror.OperationErrorType
import com.selralin.keyless.logging.NoopLogger
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.CarshareMessaging
import java.security.Signature
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class KeylessLibraryTest {
    private val transformer = DefaultKeylessTokenTransformer()

    @Test
    fun aTokenIsReadIntoKeylessTokenInfoAndOperationsIntoCommandBits() {
        val info = transformer.transform(KeylessTokens.token(loggingToken = "log-key"))
        assertEquals(KeylessTokens.serviceId, info.bleServiceUUID)
        assertEquals(KeylessTokens.pemPrivateKey(), info.reservationPrivateKey)
        assertArrayEquals(KeylessTokens.RESERVATION.toByteArray(), info.reservationToken)
        assertEquals(256, info.reservationTokenSignature.size)
        assertEquals("log-key", info.logIngestionServiceKey)
        assertEquals(VirtualKeyInfo("vk-42", "G9A1B2C3D4E5"), transformer.getVirtualKeyInfo(info))

        val bytes = ProtobufDeviceCommandTransformer(NoopLogger()).transform(setOf(Operation.CHECK_IN, Operation.UNLOCK_DRIVER, Operation.OPEN_TRUNK))
        val command = CarshareMessaging.DeviceCommandMessage.parseFrom(bytes).command
        assertEquals(CarshareMessaging.DeviceCommandMessage.Command.CHECKIN_VALUE or
            CarshareMessaging.DeviceCommandMessage.Command.UNLOCK_DRIVER_VALUE or
            CarshareMessaging.DeviceCommandMessage.Command.OPEN_TRUNK_VALUE, command)
    }

    @Test
    fun everyOperationHasItsOwnBit() {
        val commandTransformer = ProtobufDeviceCommandTransformer(NoopLogger())
        val bits = Operation.values().map { CarshareMessaging.DeviceCommandMessage.parseFrom(commandTransformer.transform(setOf(it))).command }
        assertTrue(bits.all { it != 0 && it and (it - 1) == 0 })
        assertEquals(bits.size, bits.toSet().size)
    }

    @Test
    fun badTokensThrowWhatTheClientTurnsIntoAnInvalidTokenAndBadReservationsGiveUnset() {
        assertThrows<IllegalArgumentException> { transformer.transform("not base64 %%%") }
        assertThrows<InvalidProtocolBufferException> { transformer.transform(Base64.getEncoder().encodeToString(byteArrayOf(0x0A, 0x7F))) }
        val info = transformer.transform(KeylessTokens.token(reservation = "opaque"))
        assertEquals(VirtualKeyInfo("Unset", "Unset"), transformer.getVirtualKeyInfo(info))
    }

    @Test
    fun theSignerTakesPkcs8PemAndBarePkcs1Keys() {
        val message = "challenge".toByteArray()
        val pkcs8 = KeylessTokens.keyPair.private.encoded
        // A PKCS#8 PrivateKeyInfo of an RSA key ends in the PKCS#1 key as an octet string.
        val pkcs1 = pkcs8.copyOfRange(26, pkcs8.size)
        for (key in listOf(KeylessTokens.pemPrivateKey(), Base64.getEncoder().encodeToString(pkcs1))) {
            val signature = DefaultChallengeSigner().sign(message, key)
            val verifier = Signature.getInstance("SHA256withRSA").apply { initVerify(KeylessTokens.keyPair.public); update(message) }
            assertTrue(verifier.verify(signature))
        }
    }

    @Test
    fun aFailedReplyCarriesItsStatusDataAndASuccessNone() {
        val reply = CarshareMessaging.DeviceToAppMessage.newBuilder().setResult(
            CarshareMessaging.DeviceToAppMessage.Result.newBuilder().setSuccess(false)
                .addStatusData(CarshareMessaging.StatusData.newBuilder().setId(3352).setValue(2))
                .addStatusData(CarshareMessaging.StatusData.newBuilder().setId(9).setValue(9))
                .addStatusData(CarshareMessaging.StatusData.newBuilder().setId(3352).setValue(-1))
        ).build().toByteArray()
        val failed = ProtobufDeviceToAppMessageTransformer().transform(reply)
        assertEquals(false, failed.success)
        assertEquals(listOf(OperationErrorType.IGNITION_INHIBIT, OperationErrorType.UNRECOGNIZED, OperationErrorType.UNRECOGNIZED), failed.error.errorList.map { it.operationType })
        val ok = CarshareMessaging.DeviceToAppMessage.newBuilder().setResult(CarshareMessaging.DeviceToAppMessage.Result.newBuilder().setSuccess(true)).build()
        assertEquals(emptyList<Any>(), ProtobufDeviceToAppMessageTransformer().transform(ok.toByteArray()).error.errorList)
    }

    private inline fun <reified T : Throwable> assertThrows(block: () -> Unit) {
        try {
            block()
        } catch (e: Throwable) {
            assertTrue("expected ${T::class.simpleName}, got $e", e is T)
            return
        }
        throw AssertionError("expected ${T::class.simpleName}")
    }
}
