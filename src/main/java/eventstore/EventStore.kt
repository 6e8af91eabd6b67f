/*
 * Record list whose inserts and runCritical tasks both synchronize on the store instance, so they
 * exclude each other.
 */
package eventstore

class EventStore {
    val records = ArrayList<Any?>()

    fun insert(list: List<Any?>) {
        synchronized(this) { records.addAll(list) }
    }

    fun runCritical(task: Runnable) {
        synchronized(this) { task.run() }
    }
}
