/*
 * Generic serializable envelope holding a code, a message, a typed payload, a ctype and a frame
 * type.
 */
package com.calsanor.uniplugin_bluetooth.util

import java.io.Serializable

data class BaseReq<T>(
    var code: Int? = null,
    var msg: String? = null,
    var data: T? = null,
    var ctype: Int? = null,
    var dataFrameType: Int? = null,
) : Serializable
