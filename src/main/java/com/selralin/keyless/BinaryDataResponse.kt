package com.selralin.keyless

/**
 * A response message that contains a binary stream.
 */
class BinaryDataResponse(data: ByteArray) {
    /**
     * A boolean success indicator to determine if the binary transmission was successful or a
     * failure. If unable to parse this field, will return null when parsing failed.
     */
    var isTransmissionSuccess : Boolean? = null

    init {
        try {
            // Expected frame of 10 bytes: STX, type 0x22, length 4, four body bytes, then two more
            // bytes and ETX at index 9.
            require(data.size == DATA_SIZE)
            require(data[0] == STX)
            require(data[1] == MESSAGE_TYPE)
            require(data[2] == BODY_LENGTH)
            require(data[9] == ETX)

            // Only body byte 0x01 counts as success; any other value gives false, not null.
            isTransmissionSuccess = data[3] == SUCCESS
        } catch (e: IllegalArgumentException) {
            // Malformed data leaves isTransmissionSuccess as null
        }
    }

    companion object {
        const val MESSAGE_TYPE = 0x22.toByte()
        const val DATA_SIZE: Int = 0x0A
        private const val BODY_LENGTH = 0x04.toByte()
        private const val SUCCESS = 0x01.toByte()
        private const val STX = 0x02.toByte()
        private const val ETX = 0x03.toByte()
    }
}
