/*
 * Conversion helpers that turn ints and longs into bytes, bytes into space-separated hex, and
 * package info into a name-version-code string.
 */
package com.selralin.keyless

import android.content.pm.PackageInfo
import java.nio.ByteBuffer

/**
 * Keeps only each Int's low byte, so 0x1FF becomes 0xFF.
 */
fun IntArray.toByteArray(): ByteArray = map(Int::toByte).toByteArray()

/**
 * Always yields eight bytes in big-endian order.
 */
fun Long.toByteArray(): ByteArray = ByteBuffer.allocate(Long.SIZE_BYTES)
    .putLong(0, this)
    .array()

fun ByteArray.toHex(): String = joinToString(" ") { "%02x".format(it) }

fun PackageInfo.packageInfoAsString(): String {
    @Suppress("DEPRECATION")
    return "$packageName-$versionName-$versionCode"
}
