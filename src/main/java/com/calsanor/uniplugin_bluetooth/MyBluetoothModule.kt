/*
 * Exposes Bluetooth LE and NFC operations to uni-app JavaScript, and each result reaches
 * JavaScript as a JSON object whose "result" field is 1 for success or 0 for failure. One
 * BluetoothHelper is created on the first connect and reused. Connect fills in its UUIDs and MAC
 * from the parsed JSON, installs a connection callback and then starts it. Write, notify and
 * disconnect act on that same helper, so they only take effect after a connect. NFC reads go
 * through NfcActivity, which reaches the JavaScript callback stored in NfcManager, and scanning is
 * handed to BluetoothScanHelper.
 */
package com.calsanor.uniplugin_bluetooth

import android.app.Activity
import android.nfc.NfcAdapter
import android.util.Log

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.calsanor.uniplugin_bluetooth.data.BluetoothWrite
import com.calsanor.uniplugin_bluetooth.data.Connect
import com.calsanor.uniplugin_bluetooth.util.BaseReq
import com.calsanor.uniplugin_bluetooth.util.BluetoothCallback
import com.calsanor.uniplugin_bluetooth.util.BluetoothHelper
import com.calsanor.uniplugin_bluetooth.util.BluetoothScanHelper
import com.calsanor.uniplugin_bluetooth.util.BluetoothUtil
import com.calsanor.uniplugin_bluetooth.util.DataCallback
import com.calsanor.uniplugin_bluetooth.util.NfcManager
import com.calsanor.uniplugin_bluetooth.util.WriteDataCallback

import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniModule

class MyBluetoothModule : UniModule() {

    /**
     * Stays null until the first connectBluetoothDevice call. Until then, write, notify and
     * disconnect do nothing and getConnectStatus reports 0.
     */
    private var bluetooth: BluetoothHelper? = null

    private lateinit var nfcAdapter: NfcAdapter

    val TAG = "MyBluetoothModule"

    @UniJSMethod
    fun connectBluetoothDevice(param: String, callback: UniJSCallback) {
        Log.e(TAG, "connectBluetoothDevice: param = $param")
        // Fields missing from the JSON come back null, and the lines below replace them with empty
        // strings.
        val connect = JSON.parseObject(param, Connect::class.java)
        if (bluetooth == null) {
            bluetooth = BluetoothHelper(mUniSDKInstance.context)
        }
        bluetooth?.apply {
            serviceUuid = connect.TARGET_BLE_SERVICE_UUID ?: ""
            notificationDescriptorUuid = connect.NOTIFICATION_DESCRIPTOR_UUID ?: ""
            TARGET_BLE_READ_CHARACTERISTIC_UUID =
                connect.TARGET_BLE_READ_CHARACTERISTIC_UUID ?: ""
            TARGET_BLE_WRITE_CHARACTERISTIC_UUID =
                connect.TARGET_BLE_WRITE_CHARACTERISTIC_UUID ?: ""
            macAddress = connect.DEVICE_ID ?: ""
        }
        // Each connect call replaces this callback, so only the latest JavaScript callback gets
        // connection events. Success is reported when services are discovered, not on GATT
        // connection. Disconnects and errors both report 0.
        bluetooth?.callback = object : BluetoothCallback {
            override fun onGattConnected() {

            }

            override fun onGattDisconnected() {
                val result = JSONObject()
                result["result"] = 0
                callback.invokeAndKeepAlive(result)
                Log.e(TAG, "蓝牙连接断开")
            }

            override fun onServicesDiscovered() {
                val result = JSONObject()
                result["result"] = 1
                callback.invokeAndKeepAlive(result)
                Log.e(TAG, "蓝牙连接成功")
            }

            override fun onError(message: String) {
                val result = JSONObject()
                result["result"] = 0
                callback.invokeAndKeepAlive(result)
                Log.e(TAG, "连接蓝牙异常")
            }
        }
        // Called only after the UUIDs, MAC and callback are set, so the helper has them before any
        // connection event fires.
        bluetooth?.startBluetooth(connect.DEVICE_NAME ?: "")
    }

    @UniJSMethod
    fun disconnectBluetoothDevice() {
        Log.e(TAG, "disconnectBluetoothDevice")
        bluetooth?.disconnect()
    }

    @UniJSMethod
    fun bluetoothDeviceWrite(param: String, callback: UniJSCallback) {
        Log.e(TAG, "bluetoothDeviceWrite: param = $param")
        val write = JSON.parseObject(param, BluetoothWrite::class.java)
        // A missing dataFrameType or command is passed as -1.
        val data = BluetoothUtil.convertToByte(
            write.dataFrameType ?: -1,
            write.command ?: -1,
            write.text
        )
        bluetooth?.apply {
            // Only failures are reported back to JavaScript; a successful write sends nothing.
            writeDataCallback = object : WriteDataCallback {
                override fun onError(message: String) {
                    val result = JSONObject()
                    result["result"] = 0
                    callback.invokeAndKeepAlive(result)
                    Log.e(TAG, "onError: result = ${JSON.toJSONString(result)}")
                }
            }
        }
        // The frame is sent as lowercase hex with two characters per byte, so bytes 0x0A, 0xFF
        // become "0aff".
        bluetooth?.writeLargeDataToCharacteristic(toHexString(data!!))
    }

    @UniJSMethod
    fun bluetoothDeviceNotify(callback: UniJSCallback?) {
        Log.e(TAG, "bluetoothDeviceNotify")
        bluetooth?.apply {
            // Replaces any earlier data callback. Each received frame is logged, and it is
            // forwarded only when a JavaScript callback was given.
            dataCallback = object : DataCallback {
                override fun onDataReceived(data: BaseReq<*>) {
                    Log.e(TAG, "onDataReceived: data = ${JSON.toJSONString(data)}")
                    val result = JSONObject()
                    result["result"] = 1
                    result["command"] = data.ctype
                    result["dataFrameType"] = data.dataFrameType
                    result["text"] = data.data
                    if (callback != null) {
                        callback.invokeAndKeepAlive(result)
                    }
                    Log.e(TAG, "onDataReceived: result = ${JSON.toJSONString(result)}")
                }

                override fun onError(message: String) {
                    val result = JSONObject()
                    result["result"] = 0
                    if (callback != null) {
                        callback.invokeAndKeepAlive(result)
                    }
                    Log.e(TAG, "onError: result = ${JSON.toJSONString(result)}")
                }
            }
        }
    }

    @UniJSMethod
    fun getConnectStatus(callback: UniJSCallback?) {
        Log.e(TAG, "getConnectStatus")
        val result = JSONObject()
        // A helper that does not exist yet counts as not ready.
        result["result"] = if (bluetooth?.isReady == true) 1 else 0
        callback?.invokeAndKeepAlive(result)
    }


    /**
     * "%02x" pads each byte to two digits and treats it as unsigned, so the byte -1 becomes "ff".
     */
    fun toHexString(bytes: ByteArray): String {
        return bytes.joinToString("") { "%02x".format(it) }
    }


    @UniJSMethod
    fun isSupportsNFCReading(): Int {
        Log.e(TAG, "isSupportsNFCReading")
        // Devices without NFC hardware have no default adapter
        val nfcAdapter = NfcAdapter.getDefaultAdapter(mUniSDKInstance.context)
        if (nfcAdapter == null) {
            Log.e(TAG, "result = 0")
            return 0
        }
        this.nfcAdapter = nfcAdapter
        Log.e(TAG, "result = 1")
        return 1
    }


    @UniJSMethod
    fun nfcScanCallback(callback: UniJSCallback?) {
        Log.e(TAG, "nfcScanCallback")
        // The callback is stored in NfcManager so the separately launched NfcActivity can reach
        // it. The context must be an Activity for the cast to work.
        NfcManager.callback = callback
        NfcActivity.intentStart(mUniSDKInstance.context as Activity)
    }


    @UniJSMethod
    fun nfcFinish() {
        Log.e(TAG, "nfcFinish")
        // Only has an effect while NfcActivity is resumed, because the activity clears this
        // reference in onPause.
        NfcManager.mCurrentActivity?.get()?.finish()
    }

    @UniJSMethod
    fun scanBluetoothDevice(callback: UniJSCallback?) {
        Log.e(TAG, "scanBluetoothDevice")
        // Scanning runs through BluetoothScanHelper and does not touch the connection helper.
        BluetoothScanHelper.scanDevices(mUniSDKInstance.context, callback)
    }

    @UniJSMethod
    fun stopScan() {
        Log.e(TAG, "stopScan")
        BluetoothScanHelper.stopScan()
    }

}
