/*
 * Supplies one Room database for persisted record states. It is built on the first request and
 * reused after that. Callers reach its tables through getDao.
 */
package com.selralin.mobile.sdk.models.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import dao.AppDao

@Database(entities = [RecordStorePersistedState::class], version = 2, exportSchema = false)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
  abstract fun getDao(): AppDao

  companion object {
    @Volatile @JvmField var instance: AppDatabase? = null

    fun getDatabase(context: Context): AppDatabase =
        instance ?: synchronized(this) {
          // Checking again under the lock means two threads that both saw null build only one
          // database.
          instance
              ?: Room.databaseBuilder(context, AppDatabase::class.java, "persisted_record_states")
                  .build()
                  .also { instance = it }
        }
  }
}
