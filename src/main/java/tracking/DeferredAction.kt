/*
 * Wraps a single no-argument Action.
 */
package tracking

class DeferredAction(val action: Action) {
    fun interface Action {
        fun execute()
    }
}
