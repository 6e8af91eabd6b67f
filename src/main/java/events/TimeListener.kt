/*
 * Single-method callback that receives a Long time value.
 */
package events

fun interface TimeListener {
    fun onTimeEvent(time: Long)
}
