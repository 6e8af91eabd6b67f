/*
 * Singleton logger over Android's Log that fills each {} placeholder with the next argument.
 */
package logging

import android.util.Log

object DefaultLogger {
    private const val TAG = "DefaultLogger"

    fun get() = this

    fun log(level: Int, tag: String?, msg: String, vararg args: Any?) {
        // Level is an offset from VERBOSE (2), so level 3 logs at priority 5, WARN.
        Log.println(Log.VERBOSE + level, tag ?: TAG, format(msg, args))
    }

    fun error(tag: String?, msg: String, t: Throwable?, vararg args: Any?) {
        Log.e(tag ?: TAG, format(msg, args), t)
    }

    fun error(id: Int, t: Throwable?, msg: String) {
        // id and msg become the two arguments, so id 7 with "Run task failed" logs "7 Run task
        // failed".
        error(null, "{} {}", t, id, msg)
    }

    /**
     * Example: "a {} b {}" with the single argument x gives "a x b {}". Extra placeholders stay
     * literal and extra arguments are dropped.
     */
    private fun format(msg: String, args: Array<out Any?>): String {
        val parts = msg.split("{}")
        val out = StringBuilder(parts[0])
        for (i in 1 until parts.size) out.append(if (i <= args.size) args[i - 1] else "{}").append(parts[i])
        return out.toString()
    }
}
