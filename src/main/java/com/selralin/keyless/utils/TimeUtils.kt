package com.selralin.keyless.utils

import com.selralin.keyless.logging.LogFields
import com.selralin.keyless.logging.Logger

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Helper perf utils
 */
object TimeUtils {
    /**
     * Returns current time in milliseconds
     */
    @JvmStatic fun currentTimeMillis() = System.currentTimeMillis()

    /**
     * Converts unix time to iso 8601 format
     */
    @JvmStatic fun toIso8601(millis: Long): String {
        // The pattern prints a literal 'Z', so the output is only correct while the zone below
        // stays UTC.
        val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        // Without this, SimpleDateFormat formats in the device's default zone. Locale.US keeps the
        // digits ASCII. For example, millis 0 gives 1970-01-01T00:00:00.000Z.
        df.timeZone = TimeZone.getTimeZone("UTC")
        return df.format(Date(millis))
    }

    /**
     * helper method that returns current time in iso 8601 format
     */
    @JvmStatic fun currentIso8601(): String = toIso8601(currentTimeMillis())

    /**
     * helper method to measure a block and log its execution time
     */
    @JvmStatic fun measureAndLogElapsedTime(context: String, logger: Logger, block: () -> Unit) {
        // Uses nanoTime because it is monotonic, so wall-clock changes cannot skew the
        // measurement.
        val start = System.nanoTime()
        // If the block throws, the exception propagates and nothing is logged.
        block.invoke()
        val elapsed = System.nanoTime() - start

        // Elapsed time is logged in nanoseconds with an "ns" suffix, under the EXECUTION_TIME
        // field.
        logger.i("execution measurement -- $context", mapOf(LogFields.EXECUTION_TIME.key to "${elapsed}ns"))
    }
}
