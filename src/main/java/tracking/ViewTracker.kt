/*
 * Tracks the current Activity through a weak reference, and each activity's views in WeakHashMaps
 * whose keys are held weakly.
 */
package tracking

import android.app.Activity
import android.view.View
import java.lang.ref.WeakReference
import java.util.WeakHashMap

class ViewTracker(val instance: LogInstance) {
    class Current {
        var ref = WeakReference<Activity?>(null)
    }

    val current = Current()
    val activityViews = WeakHashMap<Activity, WeakHashMap<View, Any?>>()
}
