/*
 * Concurrent task queue; drain polls and runs tasks first-in first-out until it finds the queue
 * empty.
 */
package startup

import java.util.concurrent.ConcurrentLinkedQueue

class StartupQueue {
    val tasks = ConcurrentLinkedQueue<Runnable>()

    fun drain() {
        // Tasks added while draining also run, because drain only stops once poll returns null.
        while (true) (tasks.poll() ?: return).run()
    }
}
