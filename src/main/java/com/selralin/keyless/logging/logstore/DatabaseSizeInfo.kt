package com.selralin.keyless.logging.logstore

/**
 * Summary information about the database size.
 *
 * @property pageSize The page size configured for the database.
 * @property pageCount The total number of pages currently in use.
 */
data class DatabaseSizeInfo(
    var pageSize: Int,
    var pageCount: Int,
)
