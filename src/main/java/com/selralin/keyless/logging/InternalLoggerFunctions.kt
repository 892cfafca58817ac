/*
 * Helpers for the logger: one keeps failures inside a logger call from reaching the caller, the
 * other merges attribute maps into string values.
 */
@file:JvmName("InternalLoggerKt")

package com.selralin.keyless.logging

import android.util.Log
import java.util.concurrent.ConcurrentHashMap

/**
 * Only Exception is caught, so Errors still propagate; caught failures are written to Android's
 * log under the tag.
 */
fun executeSafely(tag: String, func: () -> Unit) {
    try {
        func()
    } catch (e: Exception) {
        Log.e(tag, "An error occurred on invoking the logger implementation", e)
    }
}

/**
 * Caller attributes go first, so core attributes win on shared keys; null attributes count as
 * empty, and every value becomes its toString().
 */
fun combineAttributes(
    attributes: Map<String,  Any>?, coreLogAttributes: ConcurrentHashMap<String, Any>
)= ((
        attributes?.mapValues { entry -> entry.value.toString() } ?: mapOf()
        ).toMutableMap() + coreLogAttributes.mapValues { entry -> entry.value.toString() }).toMutableMap()
