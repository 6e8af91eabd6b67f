/*
 * Pairs an Android Message with a Long time value.
 */
package events

import android.os.Message

class TimedMessage(val message: Message, val time: Long)
