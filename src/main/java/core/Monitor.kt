/*
 * Runs its task while holding its own lock, so concurrent check calls run one at a time.
 */
package core

class Monitor(val task: Runnable) {
    val lock = Any()

    fun check() {
        synchronized(lock) { task.run() }
    }
}
