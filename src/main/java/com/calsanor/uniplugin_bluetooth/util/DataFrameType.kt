/*
 * Numeric type codes for data frames; each is a distinct power of two.
 */
package com.calsanor.uniplugin_bluetooth.util

object DataFrameType {
    const val TEXT = 0x01

    const val BYTE = 0x02

    const val JSON = 0x04

    const val TEA16 = 0x10

    const val TEA32 = 0x20
}
