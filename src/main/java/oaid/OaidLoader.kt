/*
 * Holds what an OAID load works with: the context, an optional provider, a store over the private
 * "oaid" preferences, a lock, and the latest details and info map. The current OAID and the
 * observer list sit in the companion, so every loader shares them.
 */
package oaid

import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantLock
import tracking.OaidProvider
import tracking.OaidStore

class OaidLoader(val context: Context, val provider: OaidProvider?) {
    val cache = OaidStore(context.getSharedPreferences("oaid", Context.MODE_PRIVATE))
    val lock = ReentrantLock()
    var details: String? = null
    var oaidInfo: Map<String, String>? = null

    companion object {
        var currentOaid: String? = null
        private val observerList = CopyOnWriteArrayList<Any>()

        fun observers(): MutableList<Any>? = observerList
    }
}
