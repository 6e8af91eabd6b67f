/*
 * Holds a MessageQueue and a thread-safe set of time listeners.
 */
package timing

import events.MessageQueue
import events.TimeListener
import java.util.concurrent.CopyOnWriteArraySet

class TickSource(val queue: MessageQueue) {
    val listeners = CopyOnWriteArraySet<TimeListener>()
}
