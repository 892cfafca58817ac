/*
 * Keeps a bearer token in a Preferences DataStore and returns it as an Authorization header for
 * log ingestion. getInstance lazily creates one shared instance, and setAuthKey and getAuthKey
 * block the caller until the DataStore write or read completes.
 */
package com.selralin.keyless.logging

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking

internal class JwtAuthTokenProvider private constructor(private val dataStore: DataStore<Preferences>) : LogIngestionServiceKeyProvider {

    override fun getAuthKey(): Result<LogIngestionAuthKey> {
        return runBlocking {
            // Reads only the first snapshot, and an absent key becomes an empty token.
            val authToken: String = dataStore.data.map { preferences ->
                preferences[PREF_KEY] ?: ""
            }.first()

            // An empty token fails, while token abc yields header Authorization with value Bearer
            // abc.
            if (authToken == "") {
                Result.failure(Exception("Auth token not set"))
            } else {
                Result.success(
                    LogIngestionAuthKey(
                        header = "Authorization",
                        value = "Bearer $authToken",
                    )
                )
            }
        }
    }

    override fun setAuthKey(token: String) {
        runBlocking {
            dataStore.edit {
                it[PREF_KEY] = token
            }
        }
    }

    companion object {
        @Volatile
        private var INSTANCE: LogIngestionServiceKeyProvider? = null
        internal val PREF_KEY = stringPreferencesKey("LOGGING_JWT_TOKEN")

        @JvmStatic
        fun getInstance(dataStore: DataStore<Preferences>): LogIngestionServiceKeyProvider {
            INSTANCE?.let {
                return it
            }
            // Rechecks under the lock so racing threads share one instance, and the dataStore
            // passed to later calls is ignored.
            return synchronized(this) {
                INSTANCE?.let {
                    return it
                }
                JwtAuthTokenProvider(dataStore).also { INSTANCE = it }
            }
        }

        @JvmStatic
        fun resetInstance() {
            // Clears the cached instance so the next getInstance call builds a new one.
            INSTANCE = null
        }
    }
}
