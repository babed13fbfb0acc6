/*
 * Checks BluetoothUtil's frame format both ways: a BYTE frame built from hex text and read back,
 * and frames with a broken checksum or header refused.
 */
package com.calsanor.uniplugin_bluetooth

import com.calsanor.uniplugin_bluetooth.util.BluetoothUtil
import com.calsanor.uniplugin_bluetooth.util.ByteUtil
import com.calsanor.uniplugin_bluetooth.util.CommandType
import com.calsanor.uniplugin_bluetooth.util.DataFrameType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class BluetoothUtilTest {
    @Test
    fun aByteFrameCarriesTheHexAsBytesAndReadsBackAsLowerCaseHex() {
        val frame = BluetoothUtil.convertToByte(DataFrameType.BYTE, CommandType.TIME, "0102A0FF")!!
        // The frame reads 5a a5, command 07, length 04 00 (little-endian 4), type 02, payload 01
        // 02 a0 ff, then checksum ae, the low byte of 686, the sum of the ten bytes before it.
        assertEquals("5aa5070400020102a0ffae", ByteUtil.byte2hex(frame))
        val back = BluetoothUtil.convertToResponse(frame)
        // The hex came in upper case and comes back lower case, so the text is not kept as given.
        assertEquals(listOf<Any?>(CommandType.TIME, DataFrameType.BYTE, "0102a0ff"), listOf(back.ctype, back.dataFrameType, back.data))
    }

    @Test
    fun aFrameWithAWrongHeaderOrChecksumIsRefused() {
        // Only the last byte differs from the good frame (af for ae), so the checksum check
        // refuses it.
        assertThrows(IllegalArgumentException::class.java) { BluetoothUtil.convertToResponse(ByteUtil.hex2bytes("5aa5070400020102a0ffaf")) }
        // The second header byte is a6; the header check comes before the checksum check, so this
        // is the failure reported.
        assertThrows(IllegalArgumentException::class.java) { BluetoothUtil.convertToResponse(ByteUtil.hex2bytes("5aa6070400020102a0ffaf")) }
    }
}
