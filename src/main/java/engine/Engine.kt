/*
 * Bundles config, handler, session and a pending event list with an EventStore. dispatch moves a
 * list's contents into storage.
 */
package engine

import android.os.Handler
import eventstore.EventStore
import tracking.RemoteConfig

class Engine(val config: RemoteConfig, val handler: Handler) {
    val session = Session()
    val pending = ArrayList<Any?>()
    private val storage = EventStore()

    fun storage() = storage

    fun dispatch(list: MutableList<Any?>) {
        // Because this stores a copy, clearing the caller's list next does not empty what was
        // stored.
        storage.insert(ArrayList(list))
        list.clear()
    }
}
