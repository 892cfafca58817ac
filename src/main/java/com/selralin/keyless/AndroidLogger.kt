/*
 * Writes Logger messages to Android's Log, choosing the Log method from each message's level and
 * tagging each line with a class name taken from the call stack.
 */
package com.selralin.keyless

import android.util.Log
import com.selralin.keyless.logging.LogLevel
import com.selralin.keyless.logging.Logger

/**
 * An implementation of [Logger] using Android's [Log] for Android platform.
 *
 * @property logLevel Minimum log level to log messages with.
 */
class AndroidLogger(override val logLevel: LogLevel = LogLevel.Debug) : Logger {

    private fun getTag(): String {
        // In a fresh Throwable's stack trace, index 0 is getTag, 1 is log and 2 is whoever called
        // log, so that caller's class becomes the tag.
        val callStack = Throwable().stackTrace
        return if (callStack.size > CALL_STACK_INDEX) {
            callStack[CALL_STACK_INDEX].className
        } else {
            "com.selralin.keyless"
        }
    }

    override fun log(logLevel: LogLevel, message: String, attributes: Map<String, Any>?) {
        // Levels outside these five are written nowhere.
        when (logLevel) {
            LogLevel.Verbose -> Log.v(getTag(), "Message: $message. Attributes: $attributes")
            LogLevel.Debug -> Log.d(getTag(), "Message: $message. Attributes: $attributes")
            LogLevel.Information -> Log.i(getTag(), "Message: $message. Attributes: $attributes")
            LogLevel.Warning -> Log.w(getTag(), "Message: $message. Attributes: $attributes")
            LogLevel.Error -> Log.e(getTag(), "Message: $message. Attributes: $attributes")
            else -> return
        }
    }

    companion object {
        private const val CALL_STACK_INDEX = 2
    }
}
