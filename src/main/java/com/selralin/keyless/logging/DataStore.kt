package com.selralin.keyless.logging

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The store is keyed by file name. Reading it through applicationContext gives the same store for
 * any context.
 */
private val Context.keylessPreferences: DataStore<Preferences> by preferencesDataStore(name = "keyless_sdk_preferences")

/**
 * The library's one preferences store in this process: DataStore refuses two instances on one file.
 */
internal fun Context.getDataStore(): DataStore<Preferences> = applicationContext.keylessPreferences
