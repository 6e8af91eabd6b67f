/*
 * Pairs a StartupQueue with a dedicated lock object.
 */
package startup

class StartupTask(val target: StartupQueue) {
    val lock = Any()
}
