/*
 * Drives DefaultTransportProtocol over an in-memory socket with an MTU of 20 and an executer that
 * only queues its tasks. Each delegate callback is written into events, so a test can assert the
 * order of the callbacks. One test covers the opening exchange, MTU chunking, reassembly of a
 * split reply and both ack outcomes. The other covers a bad checksum, a bad handshake and a reopen
 * made before the queued tasks run.
 */
package com.selralin.keyless

import com.selralin.keyless.logging.NoopLogger
import com.selralin.keyless.socket.Socket
import com.selralin.keyless.socket.SocketDelegate
import com.selralin.keyless.transport.DefaultTransportProtocol
import com.selralin.keyless.transport.DefaultTransportProtocol.DefaultTransportProtocolError
import com.selralin.keyless.transport.TransportProtocol
import com.selralin.keyless.transport.TransportProtocolDelegate
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class TransportProtocolTest {
    private val socket = object : Socket {
        override var delegate: SocketDelegate? = null
        val sent = mutableListOf<ByteArray>()
        var closes = 0
        override fun open(configuration: BLeSocketConfiguration) {}
        override fun sendData(data: ByteArray) { sent += data }
        override fun close() { closes++; delegate?.onSocketClose(this) }
        override fun getMtu(): Int = 20
    }
    private val later = mutableListOf<() -> Unit>()
    private val events = mutableListOf<Any>()
    private val protocol = DefaultTransportProtocol(NoopLogger(), object : AsyncExecuter {
        // Ignores the delay and only queues the task; nothing runs until a test calls the entries
        // of later.
        override fun after(seconds: Int, execute: () -> Unit) { later += execute }
    }, socket).apply {
        delegate = object : TransportProtocolDelegate {
            override fun onProtocolClose(protocol: TransportProtocol) { events += "closed" }
            override fun onProtocolOpen(protocol: TransportProtocol) { events += "open" }
            override fun onProtocolSend(protocol: TransportProtocol) { events += "sent" }
            override fun onProtocolFailToSend(protocol: TransportProtocol, error: Error) { events += error }
            override fun onProtocolReceive(protocol: TransportProtocol, dataReceived: ByteArray) { events.add(dataReceived.toList()) }
            override fun onProtocolFailToReceive(protocol: TransportProtocol, error: Error) { events += error }
            override fun onProtocolClosedUnexpectedly(protocol: TransportProtocol, error: Error) { events += "unexpected" to error }
        }
    }

    private fun receive(vararg bytes: Int) = socket.delegate!!.onSocketReceive(socket, bytes.toByteArray())

    /**
     * Builds the expected layout: 0x02, type, one length byte, 0x00, the body, two checksum bytes,
     * then 0x03. c0 is the running byte sum mod 256, and c1 is the running sum of c0.
     */
    private fun frame(type: Int, body: ByteArray): ByteArray {
        val head = byteArrayOf(0x02, type.toByte(), body.size.toByte(), 0x00) + body
        var c0 = 0
        var c1 = 0
        head.forEach { c0 = (c0 + it) and 0xFF; c1 = (c1 + c0) and 0xFF }
        return head + byteArrayOf(c0.toByte(), c1.toByte(), 0x03)
    }

    private fun openConnection() {
        protocol.open(BLeSocketConfiguration("svc"))
        socket.delegate!!.onSocketOpen(socket)
        // This frame has no body and no 0x00 after its length byte: over 02 01 00, c0 goes 2, 3, 3
        // and c1 goes 2, 5, 8, giving the 03 08 before the closing 03.
        receive(0x02, 0x01, 0x00, 0x03, 0x08, 0x03)
        receive(0x02, 0x02, 0x00, 0x04, 0x0A, 0x03)
    }

    @Test
    fun syncHandshakeThenFramesGoOutInMtuChunksAndComeBackWhole() {
        openConnection()
        assertArrayEquals(byteArrayOf(0x55), socket.sent[0])
        assertArrayEquals(intArrayOf(0x02, 0x81, 0x04, 0x5F, 0x10, 0x01, 0x00).toByteArray(), socket.sent[1].copyOf(7))
        assertEquals(listOf<Any>("open"), events)

        socket.sent.clear()
        protocol.send(ByteArray(50) { it.toByte() })
        repeat(3) { socket.delegate!!.onSocketSend(socket) }
        // The frame is 57 bytes in all (4 header, 50 body, 2 checksum, 1 end), cut at the MTU into
        // 20, 20 and 17.
        assertEquals(listOf(20, 20, 17), socket.sent.map { it.size })
        assertArrayEquals(frame(0x88, ByteArray(50) { it.toByte() }), socket.sent.reduce { a, b -> a + b })

        val reply = frame(0x24, byteArrayOf(7, 8, 9))
        // The ten-byte reply arrives as 8 bytes and then 2, yet events must show one receive of 7,
        // 8, 9.
        socket.delegate!!.onSocketReceive(socket, reply.copyOf(8))
        socket.delegate!!.onSocketReceive(socket, reply.copyOfRange(8, reply.size))
        // As the expected events show, an ack whose fourth byte is 0x01 yields onProtocolSend, and
        // one with 0x00 yields BinaryDataAckFailed.
        receive(0x02, 0x22, 0x04, 0x01, 0, 0, 0, 0, 0, 0x03)
        receive(0x02, 0x22, 0x04, 0x00, 0, 0, 0, 0, 0, 0x03)
        assertEquals(listOf<Any>("open", listOf<Byte>(7, 8, 9), "sent", DefaultTransportProtocolError.BinaryDataAckFailed), events)
    }

    @Test
    fun aCorruptFrameIsRefusedAndAWrongHandshakeClosesTheLink() {
        openConnection()
        // Index size-2 holds c1, so only the checksum is wrong; the length and end bytes stay
        // valid.
        val corrupt = frame(0x24, byteArrayOf(1, 2, 3)).also { it[it.size - 2] = (it[it.size - 2] + 1).toByte() }
        socket.delegate!!.onSocketReceive(socket, corrupt)
        assertEquals(DefaultTransportProtocolError.MalformedDataError, events.last())

        receive(0x02, 0x01, 0x00, 0x03, 0x09, 0x03)
        assertEquals("unexpected" to DefaultTransportProtocolError.InvalidHandshakeError, events.last())
        assertEquals(1, socket.closes)
        // Opened again before the next executer turn: the new connection is not torn down.
        protocol.open(BLeSocketConfiguration("svc"))
        // toList copies the queue, so a task that queues another cannot change the list while it
        // is iterated.
        later.toList().forEach { it() }
        socket.sent.clear()
        socket.delegate!!.onSocketOpen(socket)
        assertArrayEquals(byteArrayOf(0x55), socket.sent.single())
        // The reopened link sends its sync, and the last event is still the old one: the queued
        // task added no close or error.
        assertEquals("unexpected" to DefaultTransportProtocolError.InvalidHandshakeError, events.last())
    }
}
