/*
 * Holds an optional Handler and two concurrent queues, one of plain messages and one of
 * TimedMessages. sendDelayed does nothing when the handler is null.
 */
package events

import android.os.Handler
import android.os.Message
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue

class MessageQueue(val handler: Handler?) {
    val frontQueue: Queue<Message> = ConcurrentLinkedQueue()
    val timedQueue: Queue<TimedMessage> = ConcurrentLinkedQueue()

    fun sendDelayed(msg: Message, delayMs: Long) {
        handler?.sendMessageDelayed(msg, delayMs)
    }
}
