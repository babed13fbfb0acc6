// Stand-in for a BLE peripheral, which can't be had here, driven through Robolectric's Bluetooth
// shadows: it advertises its name and address, accepts a GATT connection to that address, offers
// the service with the read characteristic (notify, with its descriptor) and the write
// characteristic, acknowledges each write, echoes each written piece back as a notification while
// notifications are enabled, sends notifications of its own (send), and can drop the link.
// failActiveScans makes the radio fail a scan.
package stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.calsanor.uniplugin_bluetooth.data.Connect
import org.robolectric.Shadows.shadowOf
import java.util.UUID

class BlePeripheral(private val profile: Connect) {
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val device = adapter.getRemoteDevice(profile.DEVICE_ID)
    private val links = mutableListOf<BluetoothGatt>()
    private val notifiers = mutableListOf<(ByteArray) -> Unit>()
    private val radio = Handler(Looper.getMainLooper())

    fun advertise() {
        shadowOf(device).setName(profile.DEVICE_NAME)
        shadowOf(device).setGattConnectionInterceptor { accept(it) }
        val name = profile.DEVICE_NAME!!.toByteArray()
        // Advertising data: one "complete local name" (0x09) field.
        val record = ScanRecord.parseFromBytes(byteArrayOf((name.size + 1).toByte(), 0x09) + name)
        // Every result carries a fixed signal strength of -50, where a real scan reports what the
        // radio measured.
        val result = ScanResult(device, record, -50, SystemClock.elapsedRealtimeNanos())
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        scanner.addScanResult(result)
        scanner.activeScans
            .filter { scan -> scan.scanFilters().isEmpty() || scan.scanFilters().any { it.matches(result) } }
            .forEach { it.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    fun send(text: String) = notifiers.forEach { it(text.toByteArray()) }

    fun dropLink() {
        links.forEach { shadowOf(it).notifyDisconnection(profile.DEVICE_ID) }
    }

    private fun accept(gatt: BluetoothGatt) {
        val service = BluetoothGattService(uuid(profile.TARGET_BLE_SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val read = BluetoothGattCharacteristic(
            uuid(profile.TARGET_BLE_READ_CHARACTERISTIC_UUID),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ
        )
        val notifySwitch = BluetoothGattDescriptor(uuid(profile.NOTIFICATION_DESCRIPTOR_UUID), BluetoothGattDescriptor.PERMISSION_WRITE)
        read.addDescriptor(notifySwitch)
        val write = BluetoothGattCharacteristic(
            uuid(profile.TARGET_BLE_WRITE_CHARACTERISTIC_UUID),
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE
        )
        service.addCharacteristic(read)
        service.addCharacteristic(write)
        val shadow = shadowOf(gatt)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(read)
        val app = shadow.gattCallback
        val notify = { piece: ByteArray ->
            if (shadow.isConnected && notifySwitch.value contentEquals BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) {
                read.value = piece
                app.onCharacteristicChanged(gatt, read, piece)
            }
        }
        shadow.gattCallback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                app.onConnectionStateChange(gatt, status, newState)

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                val piece = characteristic.value.clone()
                app.onCharacteristicWrite(gatt, characteristic, status)
                // Each written piece is echoed back as a notification, posted after the write
                // callback; a real peripheral answers only as its own firmware does.
                radio.post { notify(piece) }
            }
        }
        links += gatt
        notifiers += notify
        radio.post { shadow.notifyConnection(profile.DEVICE_ID) }
    }

    private fun uuid(text: String?) = UUID.fromString(text)

    companion object {
        fun failActiveScans(errorCode: Int) {
            shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).scanCallbacks.forEach { it.onScanFailed(errorCode) }
        }
    }
}
