package com.selralin.keyless.logging

/**
 * Describes the severity of logged data.
 */
class LogCollectorSeverity {
    companion object {
        /**
         * Values are spaced by four, except NONE at zero.
         */
        const val NONE = 0
        const val TRACE = 1
        const val DEBUG = 5
        const val INFORMATION = 9
        const val WARNING = 13
        const val ERROR = 17
    }
}
