/*
 * Logs debug messages under the fixed Debug tag.
 */
package util

import android.util.Log

object Debug {
    fun log(msg: String) {
        Log.d("Debug", msg)
    }
}
