/*
 * Writes info-level messages, with an optional throwable, under the Trace tag.
 */
package logs

import android.util.Log

object Trace {
    fun info(msg: String, t: Throwable?) {
        Log.i("Trace", msg, t)
    }
}
