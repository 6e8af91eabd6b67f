/*
 * Robolectric tests for view and connection jobs: a view task failure log (kind 7), client connect
 * and disconnect (10, 11), a sign-in listener result (12) and a web page reload (23).
 */
package app.tasks

import android.app.Activity
import android.view.View
import android.webkit.WebView
import connection.ClientConnection
import connection.SignInHandler
import core.Relay
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import tracking.LogInstance
import tracking.ViewTask
import tracking.ViewTracker
import web.ReloadAction
import web.WebPage

@RunWith(RobolectricTestRunner::class)
class ViewJobsTest {
    /**
     * Records connect calls and disconnect reasons, in order.
     */
    private val calls = ArrayList<String>()
    private val client = object : ClientConnection.Client {
        override fun connect() {
            calls.add("connect")
        }

        override fun disconnect(reason: String) {
            calls.add(reason)
        }
    }

    @Test
    fun trackedViewsLogTaskFailure() {
        val tracker = ViewTracker(LogInstance())
        // With no current activity the task logs nothing.
        TaskRunner(ViewTask(tracker), 7).run()
        assertTrue(messages("DefaultLogger").isEmpty())
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        val view = View(activity)
        // With a current activity and one tracked view, the task logs its failure through
        // DefaultLogger's id-and-message form as "7 Run task failed".
        tracker.current.ref = WeakReference(activity)
        tracker.activityViews[activity] = WeakHashMap(mapOf(view to "tracked"))
        TaskRunner(ViewTask(tracker), 7).run()
        assertEquals(listOf("7 Run task failed"), messages("DefaultLogger"))
    }

    @Test
    fun clientConnectsAndDisconnects() {
        TaskRunner(ClientConnection(client), 10).run()
        TaskRunner(Relay(ClientConnection(client)), 11).run()
        // The disconnect reason is the client's class name followed by a fixed signed-out
        // sentence.
        assertEquals(listOf("connect", client.javaClass.name + " disconnecting because it was signed out."), calls)
    }

    @Test
    fun signInListenerGetsCodeFour() {
        val codes = ArrayList<Int>()
        TaskRunner(SignInHandler { codes.add(it.code) }, 12).run()
        // The listener must receive exactly one ResultCode, with code 4.
        assertEquals(listOf(4), codes)
    }

    @Test
    fun reloadHidesErrorViewAndReloads() {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        var reloads = 0
        // The counting override stands in for the real reload.
        val webView = object : WebView(activity) {
            override fun reload() {
                reloads++
            }
        }
        val errorView = View(activity)
        TaskRunner(ReloadAction(errorView, WebPage(webView)), 23).run()
        // The error view becomes INVISIBLE, not GONE, and reload runs exactly once.
        assertEquals(View.INVISIBLE, errorView.visibility)
        assertEquals(1, reloads)
    }
}
