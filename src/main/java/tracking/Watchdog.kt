/*
 * Holds a Monitor, a stop flag and a TaskRunner bound to itself; lastBeat is shared.
 */
package tracking

import app.tasks.TaskRunner
import core.Monitor

class Watchdog(val monitor: Monitor) {
    var stopped = false
    val nextTask = TaskRunner(this, 9)

    companion object {
        var lastBeat = 0L
    }
}
