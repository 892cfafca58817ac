package com.selralin.keyless.logging.logstore

import androidx.room.TypeConverter
import com.selralin.keyless.logging.LogType

/**
 * Room type converters for handling [com.selralin.keyless.logging.LogType] values.
 *
 * This converter is used to persist log type enums as strings in the database.
 */
class Converters {
    /**
     * Stores the enum name, so renaming a LogType constant would leave existing rows unreadable.
     */
    @TypeConverter
    fun fromLogType(value: LogType) = value.name

    /**
     * Delegates to the package-level extension toLogType; the receiver call form does not resolve
     * to this method.
     */
    @TypeConverter
    fun toLogType(value: String) = value.toLogType()
}
