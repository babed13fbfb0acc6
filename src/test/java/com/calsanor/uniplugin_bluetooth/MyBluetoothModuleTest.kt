/*
 * Drives MyBluetoothModule through ExampleHost one script line at a time and compares the lines
 * the host printed with the expected ones. JUnit builds a new instance for each test, so every
 * test gets its own host, module and peripheral list. Bluetooth tests advertise a BlePeripheral
 * built from the profile below before they connect, and NFC tests hold a tag to the phone through
 * NfcTag.
 */
package com.calsanor.uniplugin_bluetooth

import android.bluetooth.BluetoothAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter

/** Each job through MyBluetoothModule as the example host loads it, with the device stand-ins. */
@RunWith(RobolectricTestRunner::class)
class MyBluetoothModuleTest {
    private val host = ExampleHost()
    private val mac = "C0:FF:EE:00:00:01"
    private val service = "0783b03e-8535-b5a0-7140-a304d2495cb7"
    /**
     * A profile without braces, so the same text can be spliced into the advertise event and into
     * the connect param.
     */
    private val device = """"DEVICE_NAME":"Reader-01","DEVICE_ID":"$mac","TARGET_BLE_SERVICE_UUID":"$service",""" +
        """"TARGET_BLE_READ_CHARACTERISTIC_UUID":"0783b03e-8535-b5a0-7140-a304d2495cb8",""" +
        """"TARGET_BLE_WRITE_CHARACTERISTIC_UUID":"0783b03e-8535-b5a0-7140-a304d2495cba",""" +
        """"NOTIFICATION_DESCRIPTOR_UUID":"00002902-0000-1000-8000-00805f9b34fb""""
    private val advertise = """{"event":"advertise",$device}"""
    private val scan = """{"call":"scanBluetoothDevice"}"""
    private val status = """{"call":"getConnectStatus"}"""
    private val notify = """{"call":"bluetoothDeviceNotify"}"""
    private val writeHello = """{"call":"bluetoothDeviceWrite","param":{"text":"hello","command":9,"dataFrameType":1}}"""
    private val disconnect = """{"call":"disconnectBluetoothDevice"}"""
    private val nfcScan = """{"call":"nfcScanCallback"}"""
    private val dropLink = """{"event":"dropLink"}"""
    private val tag = """{"event":"tag","id":"04a1b2c3d4"}"""

    /**
     * Clears the output first and returns a copy, so each assertion sees only the lines its own
     * commands printed.
     */
    private fun run(vararg lines: String): List<String> {
        host.output.clear()
        lines.forEach(host::run)
        return host.output.toList()
    }

    /**
     * Advertising first is what gives the device a peripheral that accepts the GATT link.
     */
    private fun connect(profile: String = device) =
        run(advertise, """{"call":"connectBluetoothDevice","param":{$profile}}""")

    /**
     * The GATT links the module opened to the device's address; the last one is the newest.
     */
    private fun gatts() = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).bluetoothGatts

    @Test
    fun scanReportsAdvertisedDevicesAndAFailedScan() {
        // One line per event: the advertised name, then the failure with the error code that was
        // fed in.
        assertEquals(
            listOf("""scanBluetoothDevice <- {"result":1,"name":"Reader-01"}""", """scanBluetoothDevice <- {"result":0,"errorCode":2}"""),
            run(scan, advertise, """{"event":"scanFails","errorCode":2}""")
        )
    }

    @Test
    fun stopScanEndsTheResults() {
        // The device is advertised only after stopScan, so an empty list shows that no result
        // reached the callback.
        assertEquals(emptyList<String>(), run(scan, """{"call":"stopScan"}""", advertise))
    }

    @Test
    fun connectByMacReportsReady() {
        assertEquals(listOf("""connectBluetoothDevice <- {"result":1}"""), connect())
    }

    @Test
    fun connectWithAMalformedMacFindsTheDeviceByName() {
        // The peripheral still advertises under the real address, so this passes only if a connect
        // with an unusable address finds the device by its name.
        assertEquals(listOf("""connectBluetoothDevice <- {"result":1}"""), connect(device.replace(mac, "C0-FF-EE")))
    }

    @Test
    fun connectToAMissingServiceOrWithBluetoothOffReportsFailure() {
        // The peripheral offers only the profile's service, so asking for another UUID ends in
        // failure.
        assertEquals(listOf("""connectBluetoothDevice <- {"result":0}"""), connect(device.replace(service, "0000fff0-0000-1000-8000-00805f9b34fb")))
        // With Bluetooth off, BLE scanning unavailable and no address, the connect must fail.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).apply { setEnabled(false); setBleScanAlwaysAvailable(false) }
        assertEquals(
            listOf("""connectBluetoothDevice <- {"result":0}"""),
            run("""{"call":"connectBluetoothDevice","param":{${device.replace(mac, "")}}}""")
        )
    }

    @Test
    fun disconnectClosesTheLink() {
        connect()
        // Compared as a set, so the same line reported more than once still passes.
        assertEquals(setOf("""connectBluetoothDevice <- {"result":0}"""), run(disconnect).toSet())
    }

    @Test
    fun connectStatusFollowsTheLink() {
        assertEquals(listOf("""getConnectStatus <- {"result":0}"""), run(status))
        connect()
        assertEquals(listOf("""getConnectStatus <- {"result":1}"""), run(status))
        run(disconnect)
        assertEquals(listOf("""getConnectStatus <- {"result":0}"""), run(status))
    }

    @Test
    fun writeSendsTheFrameAsUpperCaseHex() {
        connect()
        assertEquals(emptyList<String>(), run(writeHello))
        // 5A A5, command 09, length 05 00, type 01, "hello" as 68656C6C6F, checksum 22 (the low
        // byte of 802); the written bytes are the ASCII of this hex text.
        assertEquals("5AA50905000168656C6C6F22", String(shadowOf(gatts().last()).latestWrittenBytes))
    }

    @Test
    fun notifyJoinsPiecesOfALongFrameIntoOneResult() {
        connect()
        // Each é is two UTF-8 bytes, so the payload is 300 bytes and the frame 307; the reply is
        // the peripheral's echo of each written piece, and the test expects one result for them
        // all.
        val text = "é".repeat(150)
        assertEquals(
            listOf("""bluetoothDeviceNotify <- {"result":1,"text":"$text","command":10,"dataFrameType":1}"""),
            run(notify, """{"call":"bluetoothDeviceWrite","param":{"text":"$text","command":10,"dataFrameType":1}}""")
        )
    }

    @Test
    fun notifyReadsEachFrameFromItsHeaderAndNotFromInsideAPayload() {
        connect()
        // A BYTE payload of 30 bytes with 5a a5 after byte 24, which must not be read as the start
        // of a new frame.
        val payload = "00".repeat(24) + "5aa5" + "00".repeat(4)
        assertEquals(
            listOf(
                """bluetoothDeviceNotify <- {"result":1,"text":"hello","command":9,"dataFrameType":1}""",
                """bluetoothDeviceNotify <- {"result":1,"text":"","command":3,"dataFrameType":1}""",
                """bluetoothDeviceNotify <- {"result":1,"text":"$payload","command":7,"dataFrameType":2}"""
            ),
            run(
                notify,
                """{"event":"notify","text":"OK5AA50905000168656C6C6F22"}""",
                """{"call":"bluetoothDeviceWrite","param":{"text":"","command":3,"dataFrameType":1}}""",
                """{"call":"bluetoothDeviceWrite","param":{"text":"$payload","command":7,"dataFrameType":2}}"""
            )
        )
    }

    @Test
    fun aDroppedLinkIsClosedAndAReconnectStartsWithoutItsPartFrame() {
        connect()
        // A header with command 9 and length 5 but no payload, left unfinished when the link
        // drops.
        run(notify, """{"event":"notify","text":"5AA5090500"}""", dropLink)
        assertTrue(shadowOf(gatts().last()).isClosed)
        // After reconnecting, the echoed hello frame is read whole, so the bytes left from the old
        // link were not kept.
        assertEquals(
            listOf("""connectBluetoothDevice <- {"result":1}""", """bluetoothDeviceNotify <- {"result":1,"text":"hello","command":9,"dataFrameType":1}"""),
            connect() + run(writeHello)
        )
    }

    @Test
    fun aLinkDropReachesConnectNotifyAndWriteCallbacks() {
        connect()
        // Registers the write and notify callbacks on the open link, so the drop can reach all
        // three.
        run(writeHello, notify)
        assertEquals(
            listOf(
                """connectBluetoothDevice <- {"result":0}""",
                """bluetoothDeviceNotify <- {"result":0}""",
                """bluetoothDeviceWrite <- {"result":0}""",
                """getConnectStatus <- {"result":0}"""
            ),
            run(dropLink, status)
        )
    }

    @Test
    fun nfcSupportFollowsTheAdapter() {
        assertEquals(listOf("isSupportsNFCReading = 1"), run("""{"call":"isSupportsNFCReading"}"""))
        // Without NFC hardware the check returns 0, and scanning and finishing then print nothing.
        ShadowNfcAdapter.setNfcHardwareExists(false)
        assertEquals(listOf("isSupportsNFCReading = 0"), run("""{"call":"isSupportsNFCReading"}"""))
        assertEquals(emptyList<String>(), run(nfcScan, """{"call":"nfcFinish"}"""))
    }

    @Test
    fun nfcScanReportsTheCardIdOfEachTag() {
        // The id is given in lower case and reported in upper case.
        assertEquals(listOf("""nfcScanCallback <- {"result":1,"cardID":"04A1B2C3D4"}"""), run(nfcScan, tag))
    }

    @Test
    fun nfcFinishClosesTheReader() {
        run(nfcScan, """{"call":"nfcFinish"}""")
        // NfcTag.hold delivers a tag only to a resumed activity that enabled foreground dispatch,
        // so no line here means no activity is waiting for tags any more.
        assertEquals(emptyList<String>(), run(tag))
    }
}
