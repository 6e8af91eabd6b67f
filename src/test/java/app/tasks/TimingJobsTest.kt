/*
 * Robolectric tests for timing and guard jobs. They cover how TaskRunner treats failures (kinds 0
 * and 27), the monitor (8), watchdog (9), tick listeners (14, 15), handler guard (17), uploader
 * (19) and state watcher (99). Most tests run one job, then advance the main looper with idle to
 * check that repeated work happens, or stops, at exact intervals.
 */
package app.tasks

import android.os.SystemClock
import com.apm.insight.Npth
import com.apm.insight.k.o_2
import connection.ConnectionManager
import core.Monitor
import crash.HandlerGuard
import events.MessageQueue
import holders.ValueBox
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import scheduling.UploadState
import state.RunState
import status.StateWatcher
import timing.TickSource
import tracking.Watchdog
import util.AliveMarker
import util.Heartbeat
import work.PendingWork

@RunWith(RobolectricTestRunner::class)
class TimingJobsTest {
    @Test
    fun safeRunsCatchExceptionsButNotErrors() {
        var runs = 0
        // An exception is logged under TransportRuntime.Executor and swallowed, so only the first
        // runnable's increment counts.
        TaskRunner(Runnable { runs++ }, 0).run()
        TaskRunner(Runnable { throw IllegalStateException("boom") }, 0).run()
        assertEquals(1, runs)
        assertEquals(listOf("Background execution failure."), messages("TransportRuntime.Executor"))
        // Kind 27 wrapping a runner built from ConnectionManager and PendingWork must finish
        // without throwing.
        TaskRunner(TaskRunner(ConnectionManager(), PendingWork()), 27).run()
        // Unlike exceptions, an Error escapes, both directly and through a kind 27 wrapper.
        assertThrows(Error::class.java) { TaskRunner(Runnable { throw Error() }, 0).run() }
        assertThrows(Error::class.java) { TaskRunner(TaskRunner(Runnable { throw Error() }, 0), 27).run() }
    }

    @Test
    fun monitorRunsUnderLockAndReportsFailures() {
        var held = false
        lateinit var monitor: Monitor
        // lateinit lets the lambda refer to the monitor's own lock before the monitor exists.
        monitor = Monitor { held = Thread.holdsLock(monitor.lock) }
        TaskRunner(monitor, 8).run()
        assertTrue(held)
        TaskRunner(Monitor { throw IllegalStateException() }, 8).run()
        // A failing task produces exactly one log entry under NPTH_CATCH instead of escaping.
        assertEquals(1, messages("NPTH_CATCH").size)
    }

    @Test
    fun watchdogBeatsUntilStopped() {
        var checks = 0
        val watchdog = Watchdog(Monitor { checks++ })
        val beats = Heartbeat.count
        // A fresh marker directory, with the last write set 30 seconds back, so this run writes
        // the marker.
        AliveMarker.dir = Files.createTempDirectory("alive").toFile()
        AliveMarker.lastWrite = SystemClock.uptimeMillis() - 30000
        TaskRunner(watchdog, 9).run()
        // Robolectric's clock is paused, so lastBeat must equal the current uptime exactly.
        assertEquals(SystemClock.uptimeMillis(), Watchdog.lastBeat)
        assertTrue(AliveMarker.file().readText().toLong() > 0)
        // After the marker is deleted, 500 ms bring one more check and heartbeat but no new marker
        // file.
        AliveMarker.file().delete()
        idle(500)
        assertEquals(2, checks)
        assertEquals(beats + 2, Heartbeat.count)
        assertFalse(AliveMarker.file().exists())
        // Once stopped, 30 more seconds add no checks and no marker.
        watchdog.stopped = true
        idle(30000)
        assertEquals(2, checks)
        assertFalse(AliveMarker.file().exists())
    }

    @Test
    fun tickListenersGetTimeEveryThirtySeconds() {
        val times = ArrayList<Long>()
        val source = TickSource(MessageQueue(mainHandler()))
        source.listeners.add { times.add(it) }
        val start = System.currentTimeMillis()
        TaskRunner(source, 14).run()
        // The first tick fires immediately and carries the wall-clock time.
        assertTrue(times.single() in start..System.currentTimeMillis())
        // The next tick lands at exactly 30000 ms: nothing at 29999, one more at 30000.
        idle(29999)
        assertEquals(1, times.size)
        idle(1)
        assertEquals(2, times.size)
        // Kind 15 fires one extra tick straight away.
        TaskRunner(source, 15).run()
        assertEquals(3, times.size)
    }

    @Test
    fun guardIsReinstalledThreeTimes() {
        // The default handler is JVM-wide, so it is saved here and restored in finally.
        val original = Thread.getDefaultUncaughtExceptionHandler()
        val caught = ArrayList<Throwable>()
        val other = Thread.UncaughtExceptionHandler { _, e -> caught.add(e) }
        try {
            val guard = HandlerGuard()
            Thread.setDefaultUncaughtExceptionHandler(other)
            // Each time another handler replaces the guard, the 30-second recheck puts the guard
            // back, and this happens three times.
            TaskRunner(guard, 17).run()
            repeat(3) {
                assertSame(guard, Thread.getDefaultUncaughtExceptionHandler())
                Thread.setDefaultUncaughtExceptionHandler(other)
                idle(30000)
            }
            // After the third recheck the guard no longer reinstalls itself.
            assertSame(other, Thread.getDefaultUncaughtExceptionHandler())
            val crash = IllegalStateException()
            // The crash goes to the displaced handler and is logged under HandlerGuard with the
            // same throwable.
            guard.uncaughtException(Thread.currentThread(), crash)
            assertEquals(listOf(crash), caught)
            assertSame(crash, ShadowLog.getLogsForTag("HandlerGuard").single().throwable)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }

    @Test
    fun uploaderSendsPendingReportsEachRound() {
        // The first round sends the queued report and empties e; 30 seconds later a second round
        // runs.
        val uploader = o_2(o_2.Poster(mainHandler()))
        o_2.e.add("report")
        UploadState.ready = true
        TaskRunner(uploader, 19).run()
        assertTrue(o_2.sent.contains("report"))
        assertTrue(o_2.e.isEmpty())
        idle(30000)
        assertEquals(2, uploader.rounds)
        // While stopUpload is set, a 30-second wait adds no round. The flag is reset before the
        // assert so later tests see it cleared.
        Npth.stopUpload = true
        idle(30000)
        Npth.stopUpload = false
        assertEquals(2, uploader.rounds)
    }

    @Test
    fun watcherReportsEachChangeOnce() {
        val changes = ArrayList<RunState>()
        val box = ValueBox(null)
        var on = false
        val watcher = object : StateWatcher(mainHandler(), box) {
            override fun isStarted() = on
            override fun onStateChanged(state: RunState) {
                changes.add(state)
            }
        }
        // The interval box starts null; once it is 1000 and the state is on, the first report
        // falls at 100 ms.
        TaskRunner(watcher, 99).run()
        on = true
        box.value = 1000
        // Nothing at 99 ms, then Started exactly at 100 ms.
        idle(99)
        assertEquals(emptyList<RunState>(), changes)
        idle(1)
        assertEquals(listOf(RunState.Started), changes)
        // Turned off: 999 ms bring no new report, and no repeated Started. Within 3000 more ms,
        // Stopped is reported once.
        on = false
        idle(999)
        assertEquals(1, changes.size)
        idle(3000)
        assertEquals(listOf(RunState.Started, RunState.Stopped), changes)
    }
}
