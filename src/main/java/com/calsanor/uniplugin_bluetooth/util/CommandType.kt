package com.calsanor.uniplugin_bluetooth.util

/**
 * Command codes; the numbers must match those used by the other end of the link.
 */
object CommandType {
    // 下发通知
    const val ONLINE = 9

    // 下发证件信息
    const val INFO = 10

    // 时间戳
    const val TIME = 7

    // 执行判断
    const val EXECUTE = 6
}
