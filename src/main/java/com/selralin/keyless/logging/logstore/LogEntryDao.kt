package com.selralin.keyless.logging.logstore

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface LogEntryDao {
    
    @Insert
    suspend fun insertAll(vararg logEntries: LogEntry)

    @Query("SELECT * FROM log_entry_table")
    fun getAll(): List<LogEntry>

    /**
     * Offset paging over a live table: if rows are deleted between calls, later offsets skip
     * entries, so callers should delete a batch before reading at offset zero again.
     */
    @Query("SELECT * FROM log_entry_table ORDER BY timestamp ASC LIMIT :limit OFFSET :offset")
    suspend fun getBatch(limit: Int, offset: Int): List<LogEntry>

    @Query("DELETE FROM log_entry_table WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<String>): Int

    /**
     * Removes every row sharing any of the given context ids; rows with a null context_id are
     * never matched.
     */
    @Query("DELETE FROM log_entry_table WHERE context_id IN (:ids)")
    suspend fun deleteByContextIds(ids: List<String>): Int

    @Query("DELETE FROM log_entry_table")
    suspend fun deleteAll(): Int
    
    /**
     * Not suspend, so callers must run it off the main thread.
     */
    @Query("SELECT COUNT(*) FROM log_entry_table")
    fun count(): Int
    
    // The database's page size and the pages in use: free pages left by deleted rows are not
    // counted, so the size falls as rows go
    @Query("SELECT (SELECT page_size FROM pragma_page_size) AS pageSize, (SELECT page_count FROM pragma_page_count) - (SELECT freelist_count FROM pragma_freelist_count) AS pageCount")
    suspend fun getDatabaseSizeInfo(): DatabaseSizeInfo
}
