package com.selralin.keyless.logging

/**
 * Types of logs that can be recorded.
 */
enum class LogType {
    /** Value used when a type has not been set. */
    Unset,
    /** Statistics or metrics logs. */
    Statistic,
    /** System or application logs. */
    System,
}
