/*
 * Singleton that posts delayed runnables to the main looper, creating a new Handler on each call.
 */
package scheduling

import android.os.Handler
import android.os.Looper

object Scheduler {
    fun get() = this

    fun postDelayed(r: Runnable, ms: Long) {
        Handler(Looper.getMainLooper()).postDelayed(r, ms)
    }
}
