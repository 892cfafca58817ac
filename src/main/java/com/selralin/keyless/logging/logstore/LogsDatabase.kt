/*
 * Holds one shared Room database of LogEntry rows at schema version 3. getInstance builds it once
 * and registers both migrations, so a version 1 store runs 1 to 2, then 2 to 3.
 */
package com.selralin.keyless.logging.logstore

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Room database for SDK logs
 */
@Database(entities = [LogEntry::class], version = 3)
@TypeConverters(Converters::class)
internal abstract class LogsDatabase : RoomDatabase() {
    abstract fun logEntryDao(): LogEntryDao

    companion object {
        /**
         * Volatile so that a thread reading outside the lock sees an instance once it has been
         * published.
         */
        @Volatile
        private var INSTANCE: LogsDatabase? = null

        private const val DATABASE_NAME = "keyless-sdk-logs"

        /**
         * The second null check inside the lock keeps two racing threads from building separate
         * databases.
         */
        fun getInstance(appContext: Context): LogsDatabase = INSTANCE ?: synchronized(this) {
            INSTANCE
                ?: Room.databaseBuilder(appContext, LogsDatabase::class.java, DATABASE_NAME)
                    .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
                    .build().also { INSTANCE = it }
        }

        @JvmField
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The added column is nullable, so existing rows keep null there.
                db.execSQL("ALTER TABLE log_entry_table ADD COLUMN device_serial_number TEXT")
            }
        }

        @JvmField
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE log_entry_table ADD COLUMN elapsedTimeNanos INTEGER")
            }
        }
    }
}
