/*
 * Declares callbacks for GATT connect, service discovery, disconnect and error message.
 */
package com.calsanor.uniplugin_bluetooth.util

interface BluetoothCallback {
    fun onGattConnected()

    fun onServicesDiscovered()

    fun onGattDisconnected()

    fun onError(message: String)
}
