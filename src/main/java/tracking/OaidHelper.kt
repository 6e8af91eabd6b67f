/*
 * Holds OAID state for one context and an optional provider: a store over the private "oaid"
 * preferences, a lock, and the latest details. The current id, info map, callback and observer
 * list sit in the companion, so every helper shares them. notifyObservers passes one Oaid to each
 * observer in the given list, in list order.
 */
package tracking

import android.content.Context
import com.bytedance.applog.IOaidObserver
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantLock

class OaidHelper(val context: Context, val provider: OaidProvider?) {
    val store = OaidStore(context.getSharedPreferences("oaid", Context.MODE_PRIVATE))
    val lock = ReentrantLock()
    var details: String? = null

    fun interface Callback {
        fun onOaid(info: Map<String, String>?)
    }

    companion object {
        var currentOaid: String? = null
        var oaidInfo: Map<String, String>? = null
        var callback: Callback? = null
        private val observerList = CopyOnWriteArrayList<IOaidObserver>()

        fun observers(): MutableList<IOaidObserver> = observerList

        fun notifyObservers(oaid: IOaidObserver.Oaid, observers: List<IOaidObserver>) {
            for (observer in observers) observer.onOaidLoaded(oaid)
        }
    }
}
