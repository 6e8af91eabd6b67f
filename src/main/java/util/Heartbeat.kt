/*
 * Global counter that beat raises by one.
 */
package util

object Heartbeat {
    var count = 0

    fun beat() {
        count++
    }
}
