/*
 * Runs a low-latency BLE scan and forwards each found device name, batch of names or failure code
 * to a uni-app JS callback as JSON with result 1 or 0. The singleton is its own ScanCallback, so
 * scanDevices fills shared fields that the handlers and stopScan then read. A second scanDevices
 * call replaces the stored callback.
 */
package com.calsanor.uniplugin_bluetooth.util

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.util.Log

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject

import io.dcloud.feature.uniapp.bridge.UniJSCallback

object BluetoothScanHelper : ScanCallback() {
    private const val TAG = "BluetoothScanHelper"
    private var bluetoothAdapter: BluetoothAdapter? = null
    private var bluetoothManager: BluetoothManager? = null
    private var bluetoothLeScanner: BluetoothLeScanner? = null
    /**
     * Kept after stopScan, so a result delivered later still reaches the last JS callback;
     * invokeAndKeepAlive lets that callback fire more than once.
     */
    private var callback: UniJSCallback? = null

    @SuppressLint("MissingPermission")
    fun scanDevices(context: Context, callback: UniJSCallback?) {
        bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothAdapter = bluetoothManager?.adapter
        // Null while Bluetooth is off; then no scan starts and the callback gets a failed scan.
        bluetoothLeScanner = bluetoothAdapter?.bluetoothLeScanner
        this.callback = callback
        val scanSettings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        // Passing null filters reports every advertising device, not only targeted ones.
        bluetoothLeScanner?.startScan(null, scanSettings, this) ?: onScanFailed(SCAN_FAILED_INTERNAL_ERROR)
    }

    @SuppressLint("MissingPermission")
    fun stopScan() {
        // Must pass this same object so the scan started in scanDevices is the one stopped.
        bluetoothLeScanner?.stopScan(this)
        bluetoothLeScanner = null
        bluetoothAdapter = null
        bluetoothManager = null
    }

    /**
     * One JS call goes out per result; a nameless device leaves name null.
     */
    override fun onScanResult(callbackType: Int , result: ScanResult?) {
        @SuppressLint("MissingPermission") val deviceName = result?.device?.name
        Log.e(TAG,"蓝牙设备名称: $deviceName")
        val res = JSONObject()
        res["result"] = 1
        res["name"] = deviceName
        callback?.invokeAndKeepAlive(res)
        Log.e(TAG,"result = ${JSON.toJSONString(res)}")
    }

    @SuppressLint("MissingPermission")
    override fun onBatchScanResults(results: List<ScanResult>?) {
        // Null names become the text "null" through toString, e.g. results named A and unnamed
        // give "A,null"; a null list leaves name null.
        val deviceNames = results?.joinToString(",") { result -> result?.device?.name.toString() }
        val res = JSONObject()
        res["result"] = 1
        res["name"] = deviceNames
        callback?.invokeAndKeepAlive(res)
        Log.e(TAG,"result = ${JSON.toJSONString(res)}")
    }

    override fun onScanFailed(errorCode: Int) {
        Log.e(TAG,"蓝牙扫描失败，错误码: $errorCode")
        val res = JSONObject()
        res["result"] = 0
        res["errorCode"] = errorCode
        callback?.invokeAndKeepAlive(res)
        Log.e(TAG,"result = ${JSON.toJSONString(res)}")
    }
}
