/*
 * Keeps one random UUID string persisted in a preferences DataStore. initialize writes it if it is
 * absent, and getUniqueId reads it back. Both calls block the calling thread through runBlocking,
 * and getUniqueId returns a failure until initialize has stored a value. All callers share one
 * instance, created under a double-checked lock.
 */
package com.selralin.keyless

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import java.util.UUID

/**
 * Process-wide provider of a random id kept in the preferences store, made once by [initialize].
 */
internal class DefaultUniqueMobileDeviceIdProvider private constructor(
    private val dataStore: DataStore<Preferences>
) : UniqueMobileDeviceIdProvider {

    override fun initialize() {
        runBlocking {
            // The edit runs as one transaction, so a repeated call keeps the stored id instead of
            // replacing it.
            dataStore.edit { if (it[PREF_KEY] == null) it[PREF_KEY] = UUID.randomUUID().toString() }
        }
    }

    override fun getUniqueId(): Result<String> = runBlocking {
        dataStore.data.first()[PREF_KEY]?.let { Result.success(it) }
            ?: Result.failure(Exception("Unique mobile device id not set"))
    }

    companion object {
        @Volatile
        private var INSTANCE: UniqueMobileDeviceIdProvider? = null
        internal val PREF_KEY = stringPreferencesKey("UNIQUE_MOBILE_DEVICE_ID")

        @JvmStatic
        fun getInstance(dataStore: DataStore<Preferences>): UniqueMobileDeviceIdProvider =
            INSTANCE ?: synchronized(this) {
                // Once an instance exists, the dataStore argument is ignored and every caller gets
                // the first instance.
                INSTANCE ?: DefaultUniqueMobileDeviceIdProvider(dataStore).also { INSTANCE = it }
            }
    }
}
