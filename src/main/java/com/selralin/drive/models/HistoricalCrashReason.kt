/*
 * Records a process id, a numeric reason id and its text.
 */
package com.selralin.drive.models

data class HistoricalCrashReason(
        val processId: Int,
        val reasonId: Int,
        val reason: String
)
