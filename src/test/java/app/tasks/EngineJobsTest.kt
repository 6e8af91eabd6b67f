/*
 * Robolectric tests for engine-side jobs that TaskRunner runs by kind. They cover initializer
 * locking (1), flushing pending events (2), deferred actions and the debouncer (6, 18), queued
 * message sending (16, 20), journal trimming (21), startup draining (22) and launch recording
 * (25). Each test builds real objects and runs one TaskRunner. Where work is posted to the main
 * looper, idle then advances that looper's clock.
 */
package app.tasks

import android.content.Context
import android.os.Message
import android.os.SystemClock
import cache.JournalCache
import callbacks.Debouncer
import com.apm.applog.AppLog
import engine.Engine
import engine.Session
import events.MessageQueue
import events.TimedMessage
import eventstore.EventStore
import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import records.LaunchRecord
import startup.StartupQueue
import startup.StartupTask
import tracking.DeferredAction
import tracking.LogInstance
import tracking.RemoteConfig
import transport.Initializer

@RunWith(RobolectricTestRunner::class)
class EngineJobsTest {
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("engine", Context.MODE_PRIVATE)

    /**
     * Every engine here gets user id 7 and user type 2, which the launch record test expects to
     * see copied.
     */
    private fun engine(appId: String, header: JSONObject = JSONObject()) =
        Engine(RemoteConfig(prefs, appId, 7L, 2, header), mainHandler())

    @Test
    fun initializerRunsUnderStoreLock() {
        val store = EventStore()
        var held = false
        // Calling holdsLock from inside the work shows it ran while the store's monitor was held.
        TaskRunner(Initializer(store, Runnable { held = Thread.holdsLock(store) }), 1).run()
        assertTrue(held)
    }

    @Test
    fun flushMovesPendingEvents() {
        val instance = LogInstance()
        TaskRunner(instance, 2).run()
        // Without settings, the job only logs the API name getConfig.
        assertEquals(listOf("getConfig"), messages("DefaultLogger"))
        instance.settings = engine("flush")
        instance.settings.pending.add("event")
        TaskRunner(instance, 2).run()
        // The event moves into storage and pending is emptied, matching what dispatch does.
        assertEquals(listOf<Any?>("event"), instance.settings.storage().records)
        assertTrue(instance.settings.pending.isEmpty())
    }

    @Test
    fun flushSkipsDisabledOrBackgroundConfig() {
        val instance = LogInstance()
        instance.settings = engine("skip")
        instance.settings.pending.add("event")
        // Two separate runs: one with config disabled, then one with the enter_background_not_send
        // preference set. Each must block the flush.
        instance.settings.config.disabled = true
        TaskRunner(instance, 2).run()
        instance.settings.config.disabled = false
        prefs.edit().putBoolean("enter_background_not_send", true).commit()
        TaskRunner(instance, 2).run()
        // After both runs pending still holds the event and storage is empty.
        assertEquals(listOf<Any?>("event"), instance.settings.pending)
        assertTrue(instance.settings.storage().records.isEmpty())
    }

    @Test
    fun actionExecutesAndDebouncerClears() {
        var executed = false
        TaskRunner(DeferredAction { executed = true }, 6).run()
        assertTrue(executed)
        val debouncer = Debouncer()
        debouncer.pending = true
        // Kind 18 clears the debouncer's pending flag.
        TaskRunner(debouncer, 18).run()
        assertFalse(debouncer.pending)
    }

    @Test
    fun queuedMessagesAreSent() {
        for (kind in listOf(16, 20)) {
            val handler = mainHandler()
            val order = ArrayList<String>()
            val queue = MessageQueue(handler)
            // Two front messages plus one timed message due one second from now on the uptime
            // clock.
            queue.frontQueue.add(Message.obtain(handler) { order.add("first") })
            queue.frontQueue.add(Message.obtain(handler) { order.add("second") })
            queue.timedQueue.add(TimedMessage(Message.obtain(handler) { order.add("timed") }, SystemClock.uptimeMillis() + 1000))
            TaskRunner(queue, kind).run()
            idle(0)
            // Front messages come out in reverse order of insertion, and the timed one waits until
            // its time arrives.
            assertEquals(listOf("second", "first"), order)
            idle(1000)
            assertEquals(listOf("second", "first", "timed"), order)
            // With a null handler the queue must still be emptied. The run happens on a daemon
            // thread with a five-second join, so the test cannot wait forever.
            val unhandled = MessageQueue(null)
            unhandled.frontQueue.add(Message.obtain())
            Thread(TaskRunner(unhandled, kind)).apply { isDaemon = true; start(); join(5000) }
            assertTrue(unhandled.frontQueue.isEmpty())
        }
    }

    @Test
    fun journalTrimsAndRebuilds() {
        val dir = Files.createTempDirectory("journal").toFile()
        // Three 10-byte files with rising modification times, so a is the oldest.
        val files = listOf("a", "b", "c").mapIndexed { i, name ->
            File(dir, name).apply { writeText("0123456789"); setLastModified(1_000_000L * (i + 1)) }
        }
        // A 20-byte limit against 30 bytes means exactly one eviction.
        val cache = JournalCache(dir, 20)
        cache.initialize()
        TaskRunner(cache, 21).run()
        // a, the oldest, is deleted; b and c stay at 20 bytes in total.
        assertEquals(listOf(false, true, true), files.map { it.exists() })
        val journal = File(dir, "journal")
        assertEquals("REMOVE a", journal.readLines().last())
        // 2000 redundant ops against 2 entries makes needsRebuild true, so the next run rewrites
        // the journal.
        cache.redundantOpCount = 2000
        TaskRunner(cache, 21).run()
        // The rebuilt journal has one CLEAN line per remaining entry, and the run resets the
        // counter to 0.
        assertEquals(listOf("CLEAN b 10", "CLEAN c 10"), journal.readLines())
        assertEquals(0, cache.redundantOpCount)
    }

    @Test
    fun journalIdlesWhenClosedOrUninitialized() {
        val dir = Files.createTempDirectory("journal").toFile()
        val file = File(dir, "a").apply { writeText("0123456789") }
        // Over its 5-byte limit but marked closed, so the run must leave the file in place.
        val closed = JournalCache(dir, 5)
        closed.initialize()
        closed.closed = true
        TaskRunner(closed, 21).run()
        assertTrue(file.exists())
        // Never initialized: even with needsRebuild true, no journal file is created.
        val fresh = JournalCache(Files.createTempDirectory("journal").toFile(), 5)
        fresh.redundantOpCount = 2000
        TaskRunner(fresh, 21).run()
        assertFalse(File(fresh.directory, "journal").exists())
    }

    @Test
    fun startupQueueDrainsInOrderUnderLock() {
        val queue = StartupQueue()
        val task = StartupTask(queue)
        val order = ArrayList<Pair<Int, Boolean>>()
        // Each task records its number and whether it ran while holding task.lock.
        for (i in 1..3) queue.tasks.add(Runnable { order.add(i to Thread.holdsLock(task.lock)) })
        TaskRunner(task, 22).run()
        assertEquals(listOf(1 to true, 2 to true, 3 to true), order)
    }

    @Test
    fun launchRecordIsStoredThenPendingFollows() {
        // Built with the same app id as the engine below; launchNeedsAppLogInstance shows that
        // nothing is stored without such an instance.
        AppLog("launch", "unique", "ssid", "ab")
        // startType is shared by all sessions, and the record must carry 3.
        Session.startType = 3
        val engine = engine("launch", JSONObject().put("bd_did", "device"))
        engine.session.sessionId = "old"
        engine.pending.add("event")
        // The job must replace the old session id and copy the new one into the single stored
        // record.
        TaskRunner(engine, 25).run()
        val record = engine.storage().records.single() as LaunchRecord
        assertNotEquals("old", record.sessionId)
        assertEquals(engine.session.sessionId, record.sessionId)
        assertEquals("10001 7 2 3 0", "${record.eventId} ${record.userId} ${record.userType} ${record.startType} ${record.status}")
        assertEquals(listOf("unique", "ssid", "ab"), listOf(record.userUniqueId, record.ssid, record.abSdkVersion))
        // Pending events are dispatched only once the looper runs, so they land after the record.
        idle(0)
        assertEquals(listOf(record, "event"), engine.storage().records)
        assertTrue(engine.pending.isEmpty())
    }

    @Test
    fun launchNeedsAppLogInstance() {
        val engine = engine("unknown", JSONObject().put("bd_did", "device"))
        engine.pending.add("event")
        TaskRunner(engine, 25).run()
        idle(0)
        // With app id "unknown", neither a record nor the pending event reaches storage.
        assertTrue(engine.storage().records.isEmpty())
    }
}
