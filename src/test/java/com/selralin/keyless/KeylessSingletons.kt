package com.selralin.keyless

import androidx.datastore.core.DataStore
import com.selralin.keyless.logging.JwtAuthTokenProvider
import com.selralin.keyless.logging.logstore.LogsDatabase
import com.selralin.keyless.logging.logstore.RoomLogStore
import com.selralin.keyless.logging.loguploader.DefaultLogUploader
import com.selralin.keyless.manager.KeylessManager

/**
 * Each test gets a new application with its own files; the library's process-wide singletons are
 * dropped so they are made again on it, as in a new process.
 */
object KeylessSingletons {
    fun reset() {
        KeylessManager.resetInstance()
        RoomLogStore.resetInstance()
        JwtAuthTokenProvider.resetInstance()
        for ((type, field) in listOf(LogsDatabase::class.java to "INSTANCE", DefaultUniqueMobileDeviceIdProvider::class.java to "INSTANCE", DefaultLogUploader::class.java to "instance")) {
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        val delegate = Class.forName("com.selralin.keyless.logging.DataStoreKt").getDeclaredField("keylessPreferences\$delegate")
            .apply { isAccessible = true }.get(null)
        delegate.javaClass.declaredFields.filter { DataStore::class.java.isAssignableFrom(it.type) }
            .forEach { it.isAccessible = true; it.set(delegate, null) }
    }
}
