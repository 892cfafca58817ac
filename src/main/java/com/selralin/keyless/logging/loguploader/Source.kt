/*
 * Describes the device and SDK that are sending logs, with every field except os defaulting to a
 * BuildConfigProvider value; it can be serialized directly or flattened to a map keyed by
 * LogFields.
 */
package com.selralin.keyless.logging.loguploader

import com.selralin.keyless.logging.LogFields
import com.selralin.keyless.utils.BuildConfigProvider
import kotlinx.serialization.Serializable

@Serializable
data class Source(
    val hardwareModel: String = BuildConfigProvider.hardwareModel,
    val keylessSdkVersion: String = BuildConfigProvider.keylessSdkVersion,
    val os: String = "Android",
    val osVersion: String = BuildConfigProvider.OSVersion
) {
    /**
     * Each call builds a new map, so callers can add fields without changing this Source.
     */
    fun toMutableMap() = mutableMapOf(
            LogFields.HARDWARE_MODEL.key to hardwareModel,
            LogFields.KEYLESS_SDK_VERSION.key to keylessSdkVersion,
            LogFields.OS.key to os,
            LogFields.OS_VERSION.key to osVersion
        )
}
