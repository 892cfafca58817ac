/*
 * Translates each LogLevel into its numeric LogCollectorSeverity value. For example, Warning
 * becomes 13, Verbose becomes TRACE (1) and None becomes 0.
 */
package com.selralin.keyless.logging

import kotlin.jvm.JvmStatic

object LogCollectorSeverityMapper {

    @JvmStatic
    fun mapSeverity(logLevel: LogLevel): Int {
        return when (logLevel) {
            LogLevel.Verbose -> LogCollectorSeverity.TRACE
            LogLevel.Debug -> LogCollectorSeverity.DEBUG
            LogLevel.Information -> LogCollectorSeverity.INFORMATION
            LogLevel.Warning -> LogCollectorSeverity.WARNING
            LogLevel.Error -> LogCollectorSeverity.ERROR
            LogLevel.None -> LogCollectorSeverity.NONE
        }
    }
}
