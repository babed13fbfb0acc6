/*
 * Converts between integers, byte arrays, hex strings, dotted IPv4 strings and padded text.
 * Multi-byte numbers are little-endian throughout: int2bytes and short2bytes put the lowest byte
 * at index 0, and bytes2int, bytes2long and bytes2short read index i as the byte worth 256^i, so
 * each reads back what the matching writer produced. Ranges passed to copy and clone include both
 * ends, and string2bytes relies on copy for that. The object holds no state.
 */
package com.calsanor.uniplugin_bluetooth.util

import java.util.Formatter

object ByteUtil {

    /**
     * 整形转byte数组
     *
     * @param number 整形数字
     * @return byte数组
     */
    fun int2bytes(number: Int): ByteArray {
        // Byte 0 takes the low 8 bits, e.g. 0x12345678 gives [0x78, 0x56, 0x34, 0x12].
        val result = ByteArray(4)
        result[0] = (number and 0xFF).toByte()
        result[1] = (number shr 8 and 0xFF).toByte()
        result[2] = (number shr 16 and 0xFF).toByte()
        result[3] = (number shr 24 and 0xFF).toByte()
        return result
    }

    /**
     * 短整型转byte数组
     *
     * @param number 短整型数字
     * @return byte数组
     */
    fun short2bytes(number: Short): ByteArray {
        val result = ByteArray(2)
        result[0] = (number.toInt() and 0xFF).toByte()
        result[1] = (number.toInt() shr 8 and 0xFF).toByte()
        return result
    }

    /**
     * byte转无符号int
     */
    fun byte2int(b: Byte): Int {
        // Masking undoes sign extension, so byte -1 (0xFF) gives 255 rather than -1.
        return b.toInt() and 0xFF
    }

    /**
     * bytes转为int
     * @param bytes byte数组
     * @return 整形数字
     */
    fun bytes2int(bytes: ByteArray): Int {
        var ret = 0
        for (i in bytes.indices.reversed()) {
            var value = byte2int(bytes[i])
            // Each byte is shifted by 8 times its index, so [0x78, 0x56] gives 0x5678 = 22136.
            value = value shl (8 * i)
            ret += value
        }
        return ret
    }

    /**
     * bytes转为long
     * @param bytes byte数组
     * @return 长整形数字
     */
    fun bytes2long(bytes: ByteArray): Long {
        var ret: Long = 0
        for (i in bytes.indices.reversed()) {
            var value = byte2int(bytes[i]).toLong()
            value = value shl 8 * i
            ret += value
        }
        return ret
    }

    /**
     * bytes转为short
     * @param bytes byte数组
     * @return 短整形数字
     */
    fun bytes2short(bytes: ByteArray?): Short {
        var ret: Short = 0
        // A null array skips the loop and returns 0.
        if (bytes != null) {
            for (i in bytes.indices.reversed()) {
                var value = byte2int(bytes[i]).toShort()
                value = (value.toInt() shl 8 * i).toShort()
                ret = (ret + value).toShort()
            }
        }
        return ret
    }

    /**
     * byte数组转为十六进制字符串
     */
    fun byte2hex(bytes: ByteArray, padding: String? = ""): String {
        val fr = Formatter()
        for (b in bytes) {
            // Each byte becomes two lowercase hex digits followed by padding, e.g. [0x0A, 0xFF]
            // with " " gives "0a ff " before trimming.
            fr.format("%02x$padding", b)
        }
        val result = fr.toString()
        fr.close()
        // Removes only the padding after the last byte, so the example above returns "0a ff".
        return result.dropLast(padding!!.length)
    }

    /**
     * 十六进制字符串转byte数组
     */
    fun hexStrToByteArray(str: String?): ByteArray? {
        if (str == null) return null
        if (str.isEmpty()) return byteArrayOf()
        // The size rounds down, so an odd-length string ignores its final character.
        val byteArray = ByteArray(str.length / 2)
        for (i in byteArray.indices) {
            val subStr = str.substring(2 * i, 2 * i + 2)
            byteArray[i] = subStr.toInt(16).toByte()
        }
        return byteArray
    }

    /**
     * ip转换为byte数组
     */
    fun ip2bytes(ip: String): ByteArray {
        val ss = ip.split(".").dropLastWhile { it.isEmpty() }.toTypedArray()
        return byteArrayOf(
            ss[3].toShort().toByte(),
            ss[2].toShort().toByte(),
            ss[1].toShort().toByte(),
            ss[0].toShort().toByte()
        )
    }

    /**
     * byte数组转为ip
     */
    fun bytes2ip(bytes: ByteArray): String {
        val ip3 = bytes[3].toInt() and 0xFF
        val ip2 = bytes[2].toInt() and 0xFF
        val ip1 = bytes[1].toInt() and 0xFF
        val ip0 = bytes[0].toInt() and 0xFF
        return "$ip3.$ip2.$ip1.$ip0"
    }

    /**
     * 分配指定长度的byte空间
     */
    fun alloc(size: Int, b: Byte): ByteArray {
        val ret = ByteArray(size)
        for (i in 0..<size) {
            ret[i] = b
        }
        return ret
    }

    /**
     * 字符串转字节数组
     * @param c 字符串
     * @param size 返回byte长度
     * @param padding 结尾填充byte
     * @return byte数组
     */
    fun string2bytes(c: String, size: Int, padding: Byte? = 0x20): ByteArray {
        val buf = c.toByteArray()
        // Text longer than size is cut to size bytes and shorter text is filled with padding, e.g.
        // "ab" with size 4 gives [0x61, 0x62, 0x20, 0x20].
        val bLen = if (buf.size > size) size else buf.size
        val ret = ByteArray(size)
        // copy takes an inclusive end, hence bLen - 1; for empty text the end is -1 and nothing is
        // copied.
        copy(buf, 0, bLen - 1, ret, 0)
        for (i in bLen..<size) {
            ret[i] = padding!!
        }
        return ret
    }

    /**
     * byte数组拷贝
     * @param src 源数组
     * @param sBegin 源数组开始位置
     * @param sEnd 源数组结束位置
     * @param des 目标数组
     * @param dBegin 目标数组插入位置
     */
    fun copy(src: ByteArray, sBegin: Int, sEnd: Int, des: ByteArray, dBegin: Int) {
        var i = sBegin
        var j = dBegin
        // Both bounds are inclusive, so sBegin..sEnd copies sEnd - sBegin + 1 bytes into des
        // starting at dBegin.
        while (i <= sEnd) {
            des[j++] = src[i++]
        }
    }

    /**
     * 克隆byte数组
     */
    fun clone(src: ByteArray, sBegin: Int, sEnd: Int): ByteArray {
        // clone(src, 2, 4) returns three bytes, src[2] through src[4], because both ends are
        // included.
        val ret = ByteArray(sEnd - sBegin + 1)
        for (i in sBegin..sEnd) {
            ret[i - sBegin] = src[i]
        }
        return ret
    }

    /**
     * 连接数组
     */
    fun concat(vararg bytes: ByteArray): ByteArray {
        var size = 0
        for (item in bytes) {
            size += item.size
        }
        val ret = ByteArray(size)
        var index = 0
        for (item in bytes) {
            for (b in item) {
                ret[index++] = b
            }
        }
        return ret
    }

    /**
     * byte数组插入
     */
    fun int2bytes(number: Int, bytes: ByteArray, offset: Int) {
        // Writes the 4 little-endian bytes into bytes[offset] through bytes[offset + 3] in place.
        val values = int2bytes(number)
        var i = offset
        for (b in values) {
            bytes[i] = b
            i++
        }
    }

    /**
     * 十六进制字符串转byte数组
     */
    fun hex2bytes(value: String?): ByteArray? {
        if (value == null) {
            return null
        } else if (value == "") {
            return null
        } else {
            // Spaces are stripped first, so "0A 1B" parses like "0A1B"; unlike hexStrToByteArray,
            // an empty string returns null.
            val src = value.replace(" ", "")
            val length: Int = src.length / 2
            val d = ByteArray(length)
            for (i in 0..<length) {
                val pos = i * 2
                try {
                    // A pair that fails to parse has its stack trace printed, keeps the byte at 0,
                    // and the loop goes on.
                    d[i] = (src.substring(pos, pos + 2).toInt(16) and 0xFF).toByte()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return d
        }
    }

    /**
     * Convert byte[] to hex
     * string.这里我们可以将byte转换成int，然后利用Integer.toHexString(int)来转换成16进制字符串。
     *
     * @param src
     * byte[] data
     * @return hex string
     */
    fun bytesToHexString(src: ByteArray?): String? {
        val stringBuilder = StringBuilder("")
        // Empty input returns null rather than an empty string.
        if (src == null || src.isEmpty()) {
            return null
        }
        for (i in src.indices) {
            val v = (src[i].toInt() and 0xFF)
            val hv = Integer.toHexString(v)
            // Integer.toHexString drops leading zeros, so a single digit gets a 0 prefix, e.g.
            // 0x05 becomes "05".
            if (hv.length < 2) {
                stringBuilder.append(0)
            }
            stringBuilder.append(hv)
        }
        return stringBuilder.toString()
    }
}
