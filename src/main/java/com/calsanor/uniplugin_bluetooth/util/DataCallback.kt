/*
 * Receives a parsed BaseReq on success, or an error message string.
 */
package com.calsanor.uniplugin_bluetooth.util

interface DataCallback {
    fun onDataReceived(data: BaseReq<*>)
    fun onError(message: String)
}
