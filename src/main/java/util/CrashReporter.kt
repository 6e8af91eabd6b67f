/*
 * Logs a caught throwable at error level under the caller's tag.
 */
package util

import android.util.Log

object CrashReporter {
    fun report(tag: String, t: Throwable) {
        Log.e(tag, "Caught", t)
    }
}
