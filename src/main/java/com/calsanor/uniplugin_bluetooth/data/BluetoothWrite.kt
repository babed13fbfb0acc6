/*
 * Bundles a nullable text, command number and frame type, each defaulting to null.
 */
package com.calsanor.uniplugin_bluetooth.data

data class BluetoothWrite(
    var text: String? = null,
    var command: Int? = null,
    var dataFrameType: Int? = null,
)
