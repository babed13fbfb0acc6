package com.calsanor.uniplugin_bluetooth.util

/**
 * Frames exchanged with the device: 5A A5, command (1 byte), payload length (2 bytes,
 * little-endian), dataFrameType (1 byte), payload, checksum (low byte of the sum of all bytes
 * before it).
 */
object BluetoothUtil {

    /**
     * A BYTE frame carries the text's hex as bytes, every other type its UTF-8 bytes; null when
     * there is no text.
     */
    fun convertToByte(dataFrameType: Int, command: Int, text: String?): ByteArray? {
        if (text == null) return null
        val payload = if (dataFrameType == DataFrameType.BYTE) {
            ByteUtil.hex2bytes(text) ?: byteArrayOf()
        } else {
            text.toByteArray(Charsets.UTF_8)
        }
        val frame = ByteUtil.concat(
            byteArrayOf(0x5A, 0xA5.toByte(), command.toByte()),
            ByteUtil.short2bytes(payload.size.toShort()),
            byteArrayOf(dataFrameType.toByte()),
            payload
        )
        return ByteUtil.concat(frame, byteArrayOf(checksum(frame, frame.size)))
    }

    /**
     * Reads a whole frame back; throws on a wrong header, length or checksum.
     */
    fun convertToResponse(bytes: ByteArray?): BaseReq<String> {
        require(bytes != null && bytes.size >= 7) { "frame too short" }
        require(bytes[0] == 0x5A.toByte() && bytes[1] == 0xA5.toByte()) { "wrong frame header" }
        val size = ByteUtil.bytes2int(ByteUtil.clone(bytes, 3, 4))
        require(bytes.size == size + 7) { "wrong frame length" }
        require(bytes.last() == checksum(bytes, bytes.size - 1)) { "wrong frame checksum" }
        val dataFrameType = ByteUtil.byte2int(bytes[5])
        val payload = bytes.copyOfRange(6, 6 + size)
        val text = if (dataFrameType == DataFrameType.BYTE) {
            ByteUtil.byte2hex(payload)
        } else {
            String(payload, Charsets.UTF_8)
        }
        return BaseReq(data = text, ctype = ByteUtil.byte2int(bytes[2]), dataFrameType = dataFrameType)
    }

    private fun checksum(bytes: ByteArray, count: Int): Byte =
        (0..<count).sumOf { ByteUtil.byte2int(bytes[it]) }.toByte()
}
