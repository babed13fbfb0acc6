/*
 * Runs a BLE link to one device. startBluetooth connects by the stored MAC address or, failing
 * that, scans for a device by name, and the shared gattCallback then discovers services, turns on
 * notifications for the read characteristic and keeps the write characteristic. Incoming
 * notifications carry hex text, which is buffered and cut into frames by a header and a length
 * field before going to dataCallback. Outgoing strings are uppercased and sent in 60-byte pieces,
 * each next piece written 20 ms after the previous write is confirmed. All callback fields are
 * invoked on the main thread, and writes need the write characteristic, so they must come after
 * discovery.
 */
package com.calsanor.uniplugin_bluetooth.util

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log

import androidx.annotation.RequiresPermission

import com.alibaba.fastjson.JSON

import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Keeps at most one GATT client reference, bluetoothGatt, which the write path and disconnect both
 * use.
 */
class BluetoothHelper(private val context: Context) {

    private val TAG = "BluetoothHelper"

    /**
     * callback gets connection events and setup errors; dataCallback gets parsed frames and the
     * disconnect error; writeDataCallback gets only the disconnect error here.
     */
    var callback: BluetoothCallback? = null
    var dataCallback: DataCallback? = null
    var writeDataCallback: WriteDataCallback? = null

    /**
     * Compared with UUID.toString(), which gives lowercase hex, so this and the characteristic
     * UUIDs below must be set in lowercase to match.
     */
    var serviceUuid = "0783b03e-8535-b5a0-7140-a304d2495cb7"
    /**
     * The descriptor that enableNotifications writes ENABLE_NOTIFICATION_VALUE into.
     */
    var notificationDescriptorUuid = "00002902-0000-1000-8000-00805f9b34fb"


    var TARGET_BLE_READ_CHARACTERISTIC_UUID = "0783b03e-8535-b5a0-7140-a304d2495cb8"
    var TARGET_BLE_WRITE_CHARACTERISTIC_UUID = "0783b03e-8535-b5a0-7140-a304d2495cba"

    /**
     * When non-empty, startBluetooth tries a direct connection to this address before scanning by
     * name.
     */
    var macAddress = ""

    // True from onServicesDiscovered until onGattDisconnected is reported.
    var isReady = false

    private var bluetoothGatt: BluetoothGatt? = null
    /**
     * Set in onServicesDiscovered; writeLargeDataToCharacteristic dereferences it with !!, so
     * calling that before discovery throws NullPointerException.
     */
    private var writeCharacteristic: BluetoothGattCharacteristic? = null
    private var connectionTimeoutJob: Job? = null

    private val bluetoothManager: BluetoothManager by lazy {
        context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    }
    /**
     * Read again on each access; BluetoothManager returns null here when the device has no
     * Bluetooth adapter.
     */
    private val bluetoothAdapter: BluetoothAdapter? get() = bluetoothManager.adapter

    /**
     * chunks and currentChunkIndex are shared by writeLargeDataToCharacteristic, writeNextChunk
     * and onCharacteristicWrite; a new write replaces both and restarts at the first piece.
     */
    private var chunks: List<List<Byte>> = emptyList()
    private var currentChunkIndex = 0

    @RequiresPermission(allOf = [Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN])
    fun startBluetooth(deviceId: String) {
        // 检查设备是否支持 BLE
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.e(TAG, "设备不支持 BLE")
            CoroutineScope(Dispatchers.Main).launch {
                callback?.onError("设备不支持 BLE")
            }
            return
        }

        // 获取蓝牙适配器对象
        bluetoothAdapter?.let { adapter ->
            // 尝试通过 MAC 地址直接连接
            if (macAddress.isNotEmpty()) {
                // normalizeMacAddress and getRemoteDevice both throw IllegalArgumentException on a
                // bad address, which is caught so control falls through to scanning.
                try {
                    val validMac = normalizeMacAddress(macAddress)
                    val bluetoothDevice = adapter.getRemoteDevice(validMac)
                    Log.i(TAG, "尝试直接连接蓝牙设备: $validMac")

                    // autoConnect is false, so this is a direct connection attempt; the rest of
                    // the setup continues in gattCallback.
                    bluetoothGatt = bluetoothDevice.connectGatt(context, false, gattCallback)
                    setATimeoutTask(bluetoothGatt)
                    return
                } catch (e: IllegalArgumentException) {
                    Log.e(TAG, "无效的 MAC 地址: $macAddress")
                }
            }

            // 如果 MAC 地址无效或未提供，则扫描设备
            scanDevices(adapter, deviceId)
        } ?: run {
            Log.e(TAG, "蓝牙适配器不可用")
            CoroutineScope(Dispatchers.Main).launch {
                callback?.onError("蓝牙适配器不可用")
            }
        }
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH_SCAN)
    private fun scanDevices(adapter: BluetoothAdapter, deviceName: String) {
        // Null while Bluetooth is off, unless the phone keeps BLE scanning available.
        val scanner = adapter.bluetoothLeScanner ?: run {
            Log.e(TAG, "蓝牙未开启")
            CoroutineScope(Dispatchers.Main).launch {
                callback?.onError("蓝牙未开启")
            }
            return
        }
        val scanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val device = result.device
                // device.name is null when no name is known, so such results never match.
                if (device.name == deviceName) {
                    Log.e(TAG, "目标设备发现: ${device.name}")
                    bluetoothGatt = device.connectGatt(context, false, gattCallback)
                    // The scan stops at the first matching single result.
                    scanner.stopScan(this)
                }
            }

            override fun onBatchScanResults(results: MutableList<ScanResult>) {
                for (result in results) {
                    val device = result.device
                    if (device.name == deviceName) {
                        Log.e(TAG, "目标设备在批量扫描中发现: ${device.name}")
                        bluetoothGatt = device.connectGatt(context, false, gattCallback)
                        scanner.stopScan(this)
                    }
                }
            }

            override fun onScanFailed(errorCode: Int) {
                Log.e(TAG, "扫描失败，错误码: $errorCode")
                CoroutineScope(Dispatchers.Main).launch {
                    callback?.onError("藍牙扫描失败")
                }
            }
        }

        // The filter narrows results to the name; the callbacks still compare the name themselves.
        val scanFilter = ScanFilter.Builder().setDeviceName(deviceName).build()
        val filters = listOf(scanFilter)
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        scanner.startScan(filters, settings, scanCallback)

        setATimeoutTask(bluetoothGatt)
    }

    private val gattCallback = object : BluetoothGattCallback() {
        @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    // A connected state with a failing status is treated as a failed connection
                    // and the client is closed.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        Log.e(TAG, "GATT 连接成功")
                        // Bytes of a frame cut off by an earlier link end are dropped.
                        buffer.clear()
                        expectedSize = -1
                        // Discovery result arrives in onServicesDiscovered, which finishes the
                        // setup.
                        gatt.discoverServices()

                        CoroutineScope(Dispatchers.Main).launch {

                            callback?.onGattConnected()
                        }
                    } else {
                        Log.e(TAG, "GATT 连接失败，状态码: $status")
                        gatt.close()

                        CoroutineScope(Dispatchers.Main).launch {

                            callback?.onError("蓝牙连接设备失败，请退出后重试")
                        }
                    }
                }

                BluetoothProfile.STATE_DISCONNECTED -> {
                    Log.e(TAG, "GATT 连接已断开")
                    // Releases the ended client so it does not hold a connection slot.
                    gatt.close()

                    CoroutineScope(Dispatchers.Main).launch {

                        // Cleared on the main thread, the same thread that sets it.
                        isReady = false
                        callback?.onGattDisconnected()
                        dataCallback?.onError("GATT 连接已断开")
                        writeDataCallback?.onError("GATT 连接已断开")
                    }
                }

                else -> Log.e(TAG, "GATT 状态变化: $newState")
            }
        }

        @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                val services = gatt.services
                services.forEach { service ->
                    Log.e(TAG, "发现服务 UUID: ${service.uuid}")
                }

                // 查找目标服务
                val targetService = gatt.services.firstOrNull { it.uuid.toString() == serviceUuid }
                // If the service is missing, nothing is stored and callback gets only an error.
                if (targetService != null) {
                    Log.e(TAG, "目标服务 UUID: ${targetService.uuid}")

                    // 遍历目标服务中的特征值
                    targetService.characteristics.forEach { characteristic ->
                        Log.e(TAG, "目标服务中的特征 UUID: ${characteristic.uuid}")

                        // 检查是否是目标特征
                        if (characteristic.uuid.toString() == TARGET_BLE_READ_CHARACTERISTIC_UUID) {
                            Log.e(TAG, "读取目标服务发现成功")
                            // The descriptor write is queued; a characteristic with both UUIDs
                            // never occurs, so read and write branches are exclusive.
                            enableNotifications(gatt, characteristic)
                        } else if (characteristic.uuid.toString() == TARGET_BLE_WRITE_CHARACTERISTIC_UUID) {
                            writeCharacteristic = characteristic
                            Log.e(TAG, "写入目标服务发现成功")

                            CoroutineScope(Dispatchers.Main).launch {

                                // Readiness depends on finding the write characteristic; a service
                                // without it leaves isReady false and never reports
                                // onServicesDiscovered.
                                isReady = true
                                callback?.onServicesDiscovered()
                                connectionTimeoutJob?.cancel() // 取消超时任务
                            }

                        }
                    }
                } else {
                    Log.e(TAG, "未找到目标服务，服务 UUID: $serviceUuid")

                    CoroutineScope(Dispatchers.Main).launch {
                        callback?.onError("未找到目标服务")
                    }

                }
            } else {
                Log.e(TAG, "服务发现失败，状态码: $status")

                CoroutineScope(Dispatchers.Main).launch {
                    callback?.onError("服务发现失败")
                }
            }
        }

        @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            Log.e(TAG, "收到数据变化通知")
            val value = characteristic.value // 直接获取 ByteArray
            Log.e(TAG, "接收到数据-16进制: ${value.toHexString()}")
            // 解码数据
            val decodedData = String(value, Charsets.UTF_8)
            Log.e(TAG, "接收到数据-字符串: ${decodedData}")
            // 将接收到的数据添加到缓冲区
            buffer.addAll(value.toList()) // 将 ByteArray 转换为 List<Byte> 并添加到缓冲区
            Log.e(TAG, "接收到数据-字节长度: ${value.size}")
            // 检查是否收到数据包头
            // A header is looked for only between frames, so "5AA5" inside a payload is not one.
            val start = decodedData.indexOf("5AA5")
            // Needs a header with its 10 following characters in this notification. start is a
            // character index; for ASCII hex text it equals the byte offset, so buffer.size -
            // value.size + start points at the header inside the buffer.
            if (expectedSize < 0 && start >= 0 && decodedData.length >= start + 10) {
                // The length is little-endian in hex characters 6–8 (low) and 8–10 (high): "0A"
                // then "00" gives 10 + 0*256 = 10. A non-hex field throws before expectedSize is
                // assigned, so it stays -1 and the buffer is not trimmed.
                try {
                    // 提取数据长度字段
                    expectedSize = decodedData.substring(start + 6, start + 8).toInt(16) + decodedData.substring(start + 8, start + 10).toInt(16) * 256
                    // Bytes in front of the header belong to no frame.
                    buffer.subList(0, buffer.size - value.size + start).clear()
                    Log.e(TAG, "预期大小: ${expectedSize}")
                } catch (e: Exception) {
                    Log.e(TAG, "解析预期大小失败: ${e.message}")
                }
            }

            // 检查缓冲区是否包含完整数据包
            if (expectedSize >= 0 && buffer.size >= (expectedSize * 2 + 14)) {
                // A frame is expectedSize*2 + 14 bytes from the header: length 10 needs 34 bytes.
                // Only one frame is taken per notification.
                Log.e(TAG, "收到完整数据包")
                // 提取完整数据包
                val completeData = buffer.take(expectedSize * 2 + 14)
                // Only the frame is removed; any following bytes stay in the buffer.
                buffer.subList(0, completeData.size).clear() // 从缓冲区中移除已处理的数据

                // On a decode failure the frame is already removed and expectedSize is still reset
                // below, so the bad frame is dropped.
                try {
                    val str = String(completeData.toByteArray(), Charsets.UTF_8)
                    val response = BluetoothUtil.convertToResponse(ByteUtil.hex2bytes(str))
                    Log.e(TAG, "收到完整数据包 response = ${JSON.toJSONString(response)}")

                    CoroutineScope(Dispatchers.Main).launch {
                        // 返回解析结果
                        dataCallback?.onDataReceived(response)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "数据解码失败: ${e.message}")
                }

                // 重置状态
                expectedSize = -1
            }
        }

        // The buffer and expected size live in the callback object and persist across
        // notifications; they are cleared when a link comes up.
        private val buffer = mutableListOf<Byte>()
        // -1 means no header has been read yet; otherwise it holds the payload length from the
        // header.
        private var expectedSize = -1

        @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
        override fun onCharacteristicWrite(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "分段数据写入成功: ${characteristic.value.toHexString()}")
                // The index advances only on success, so a failed status leaves the remaining
                // pieces unsent with no retry.
                currentChunkIndex++ // 移动到下一个分段
                // 延迟后写入下一个分段
                GlobalScope.launch(Dispatchers.Main) {
                    // Runs on the main thread 20 ms after the confirmation, then writes the piece
                    // at the new index.
                    delay(20) // 延迟20ms
                    writeNextChunk()
                }
            } else {
                Log.e(TAG, "分段数据写入失败，状态码: $status")
            }
        }
    }

    // 目前不设置超时任务
    fun setATimeoutTask(gatt: BluetoothGatt?) {
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    private fun enableNotifications(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        Log.e(TAG, "开始启用通知: ${characteristic.uuid}")

        // Checks the notify property bit before touching the descriptor.
        if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
            Log.e(TAG, "特性支持通知: ${characteristic.uuid}")

            // 获取描述符并启用通知
            val descriptor = characteristic.getDescriptor(UUID.fromString(notificationDescriptorUuid))
            if (descriptor != null) {
                Log.e(TAG, "找到描述符: ${descriptor.uuid}")

                // 设置特性通知
                val success = gatt.setCharacteristicNotification(characteristic, true)
                Log.e(TAG, "设置特性通知结果: $success")

                // 设置描述符值为启用通知
                descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                // true only means the write was started; the device's own result arrives later
                // through the GATT callback.
                val writeSuccess = gatt.writeDescriptor(descriptor)
                Log.e(TAG, "写入描述符以启用通知: $writeSuccess")
            } else {
                Log.e(TAG, "未找到描述符: ${notificationDescriptorUuid}")
            }
        } else {
            Log.e(TAG, "特性不支持通知: ${characteristic.uuid}")
        }
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    fun writeLargeDataToCharacteristic(str: String) {

        // Uppercased with Locale.ROOT so hex letters come out as A–F on any device locale, e.g.
        // "a5" becomes "A5".
        val data = str.uppercase(Locale.ROOT)
        Log.e(TAG, "写入数据: ${data}")

        val properties = writeCharacteristic!!.properties
        if ((properties and (BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) == 0) {
            Log.e(TAG, "目标写入特性不支持写操作")
            return
        }

        // Writes without response when the characteristic allows it, otherwise with response.
        writeCharacteristic?.writeType = if ((properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        } else {
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        }
        // The string is encoded as UTF-8 bytes and split into pieces of up to 60 bytes: 130 bytes
        // give pieces of 60, 60 and 10.
        chunks = data.toByteArray().toList().chunked(60) // 每段不超过 60 字节
        currentChunkIndex = 0
        writeNextChunk()
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    fun writeNextChunk() {
        // Past the last piece the sequence ends; an empty string ends here at once.
        if (currentChunkIndex >= chunks.size) {
            Log.e(TAG, "所有数据写入完成")
            return
        }

        val chunk = chunks[currentChunkIndex].toByteArray()
        writeCharacteristic?.value = chunk
        // false when there is no client or the write was not started; then no
        // onCharacteristicWrite follows and the sequence stops.
        val success = bluetoothGatt?.writeCharacteristic(writeCharacteristic) ?: false

        if (success) {
            Log.e(TAG, "正在写入分段数据: ${chunk.toHexString()}")
        } else {
            Log.e(TAG, "分段数据写入失败: ${chunk.toHexString()}")
        }
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    fun disconnect() {
        Log.e(TAG, "关闭蓝牙")
        // Disconnects, then releases the client and drops the reference, so later writeNextChunk
        // calls find no client and return false.
        bluetoothGatt?.disconnect()
        bluetoothGatt?.close()
        bluetoothGatt = null
        isReady = false

        CoroutineScope(Dispatchers.Main).launch {
            callback?.onGattDisconnected()
        }
    }

    fun ByteArray.toHexString(): String {
        // Two lowercase hex digits per byte, taken as unsigned: bytes 0x0A and 0xFF give "0aff".
        return joinToString("") { "%02x".format(it) }  // 使用小写字母
    }

    fun normalizeMacAddress(macAddress: String): String {
        // 检查 MAC 地址格式是否有效
        val macPattern = "^([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}$"
        // Accepts six colon-separated hex pairs and uppercases them, e.g. "aa:bb:cc:dd:ee:ff"
        // becomes "AA:BB:CC:DD:EE:FF", the form BluetoothAdapter accepts.
        return if (macAddress.matches(macPattern.toRegex())) {
            macAddress.uppercase(Locale.ROOT)
        } else {
            throw IllegalArgumentException("$macAddress is not a valid Bluetooth address")
        }
    }

}
