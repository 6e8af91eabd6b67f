/*
 * Base for watchers that carry a handler, an interval box and a started flag. Subclasses report
 * whether they are started and receive each state change.
 */
package status

import android.os.Handler
import holders.ValueBox
import state.RunState

abstract class StateWatcher(val handler: Handler, val interval: ValueBox) {
    var started = false

    abstract fun isStarted(): Boolean

    abstract fun onStateChanged(state: RunState)
}
