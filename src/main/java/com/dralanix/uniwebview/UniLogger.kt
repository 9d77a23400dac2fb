/*
 * Maps each plug-in log level to an android.util.Log priority and writes every message under one
 * fixed tag; CRITICAL uses ASSERT, the highest priority.
 */
package com.dralanix.uniwebview

import android.util.Log

enum class LogLevel(val priority: Int) {
    VERBOSE(Log.VERBOSE),
    DEBUG(Log.DEBUG),
    ERROR(Log.ERROR),
    CRITICAL(Log.ASSERT)
}

/** Writes the plug-in's messages to android.util.Log. */
object UniLogger {
    private const val TAG = "UniWebView"

    fun log(level: LogLevel, message: String) {
        Log.println(level.priority, TAG, message)
    }

    fun debug(message: String) = log(LogLevel.DEBUG, message)

    fun error(message: String) = log(LogLevel.ERROR, message)
}
