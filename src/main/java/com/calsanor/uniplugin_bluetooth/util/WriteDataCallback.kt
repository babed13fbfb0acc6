/*
 * Reports an error as a message string; it declares no success method.
 */
package com.calsanor.uniplugin_bluetooth.util

interface WriteDataCallback {
    fun onError(message: String)
}
