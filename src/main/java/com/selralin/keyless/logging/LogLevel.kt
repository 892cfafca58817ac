package com.selralin.keyless.logging

/**
 * Severity levels used by logging APIs and log filtering.
 */
enum class LogLevel(
    val level: Int,
) {
    /** Very verbose diagnostic logs. */
    Verbose(0),
    /** Debug-level logs intended for development troubleshooting. */
    Debug(1),
    /** Informational logs about normal operations. */
    Information(2),
    /** Warning logs indicating potentially harmful situations. */
    Warning(3),
    /** Error logs representing failures or exceptions. */
    Error(4),
    /** Disable logging output entirely. */
    None(5),
}
