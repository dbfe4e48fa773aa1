/*
 * Forwards to android.util.Log with the caller's tag; w and warn both log at warning level, and
 * info logs at info level.
 */
package util

import android.util.Log

/** Logging over [android.util.Log]. */
object Logger {
    fun d(tag: String, message: String) { Log.d(tag, message) }

    fun w(tag: String, message: String) { Log.w(tag, message) }

    fun info(tag: String, message: String) { Log.i(tag, message) }

    fun warn(tag: String, message: String) { Log.w(tag, message) }
}
