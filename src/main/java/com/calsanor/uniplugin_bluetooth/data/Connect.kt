/*
 * Holds nullable strings for a BLE service, its write and read characteristics, a notification
 * descriptor, and the device name and id.
 */
package com.calsanor.uniplugin_bluetooth.data

data class Connect(
    var TARGET_BLE_WRITE_CHARACTERISTIC_UUID: String? = null,
    var TARGET_BLE_READ_CHARACTERISTIC_UUID: String? = null,
    var NOTIFICATION_DESCRIPTOR_UUID: String? = null,
    var TARGET_BLE_SERVICE_UUID: String? = null,
    var DEVICE_NAME: String? = null,
    var DEVICE_ID: String? = null,
)
