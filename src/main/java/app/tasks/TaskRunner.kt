/*
 * Runs one of many small background jobs, chosen by the integer kind given at construction,
 * against the payload it is given. run casts the payload to the type that kind expects, so a
 * mismatched pair fails with a ClassCastException. Some kinds post this same runnable again: kinds
 * 14 and 15 after 30 seconds, and the default branch at the watcher's interval. Two kinds do the
 * same OAID refresh: read a cached model under a lock, query the device provider, save a new JSON
 * model to preferences, then notify observers after unlocking. Kinds 24 and 27 wrap another
 * TaskRunner and reach through its payload.
 */
package app.tasks

import holders.ValueBox

import tracking.DeferredAction
import tracking.DeprecatedFileCleaner
import tracking.LogInstance
import tracking.OaidHelper
import tracking.OaidModel
import tracking.OaidResult
import tracking.RemoteConfig
import tracking.ViewTask
import tracking.Watchdog

import connection.ClientConnection
import connection.ConnectionManager
import connection.SignInHandler

import android.app.Activity
import android.content.SharedPreferences
import android.os.Handler
import android.os.Message
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.View

import com.apm.applog.AppLog
import com.apm.insight.Npth
import com.apm.insight.k.o_2
import com.bytedance.applog.IOaidObserver
import com.bytedance.applog.oneid.IDBindCallback

import cache.JournalCache
import callbacks.Debouncer
import callbacks.InitTask
import core.Monitor
import core.Relay
import crash.HandlerGuard
import engine.Engine
import engine.Session
import events.MessageQueue
import events.TimedMessage
import logging.DefaultLogger
import logs.Trace
import oaid.DetailedOaidResult
import oaid.OaidLoader
import observers.Registry
import records.LaunchRecord
import results.ResultCode
import scheduling.QueuedMessage
import scheduling.SafeMessageQueue
import scheduling.Scheduler
import scheduling.UploadState
import startup.StartupTask
import state.RunState
import status.StateWatcher
import timing.TickSource
import transport.Initializer
import vendor.VendorOaidResult
import web.ReloadAction
import work.PendingWork

import util.AliveMarker
import util.BasePaths
import util.CrashReporter
import util.Debug
import util.DirPaths
import util.Heartbeat
import util.TextFiles

import java.io.File
import java.io.IOException
import java.util.Objects
import java.util.UUID
import java.util.WeakHashMap

import okio.Okio

/**
 * Runnable whose work is chosen by [kind]; [payload] is the object that work acts on.
 */
class TaskRunner(@JvmField val payload: Any?, @JvmField val kind: Int) : Runnable {

    // The manager argument is not used; this form always builds kind 13.
    constructor(manager: ConnectionManager, work: PendingWork) : this(work, 13)

    // --- OAID loading ---

    private fun loadOaid() {
        // Used by kind 28, where payload must be an OaidLoader. The whole body holds loader.lock.
        // The finally block releases the lock and notifies observers even if reading or fetching
        // throws.
        val loader = payload as OaidLoader
        val repository = loader.cache
        val lock = loader.lock

        try {
            lock.lock()
            // A saved model, if any, sets the shared currentOaid and oaidInfo first, so observers
            // still get the cached value when the provider yields nothing.
            val readOaid = repository.read()
            Objects.toString(readOaid)
            if (readOaid != null) {
                OaidLoader.currentOaid = readOaid.oaid
                loader.oaidInfo = readOaid.toMap()
            }
            // elapsedRealtime is monotonic, so the fetch duration measured here is unaffected by
            // wall-clock changes.
            val start = SystemClock.elapsedRealtime()
            val ctx = loader.context
            val provider = loader.provider
            // With no provider the result is null and falls to the else branch, so no new model is
            // built.
            val deviceOaidResult: OaidResult? = provider?.fetch(ctx)

            val deviceOaid: String?
            val deviceAvailable: Boolean?
            when (deviceOaidResult) {
                is DetailedOaidResult -> {
                    deviceOaid = deviceOaidResult.id
                    deviceAvailable = deviceOaidResult.trackLimited
                    loader.details = deviceOaidResult.details
                }
                is OaidResult -> {
                    deviceOaid = deviceOaidResult.id
                    deviceAvailable = deviceOaidResult.trackLimited
                }
                else -> {
                    deviceOaid = null
                    deviceAvailable = null
                }
            }

            // elapsed covers only the provider fetch, not the cache read above.
            val elapsed = SystemClock.elapsedRealtime() - start

            val result = if (deviceOaid != null) {
                var did = readOaid?.requestId
                // With a stored requestCount of 4 the new attempt is 5. With no stored model it is
                // -1, and the next steps turn that into 1.
                val newAttempt = if (readOaid != null) readOaid.requestCount + 1 else -1
                // The request id is carried over from the stored model so it stays stable across
                // refreshes. A new UUID is made only when none was saved or the saved one is
                // empty.
                if (TextUtils.isEmpty(did)) {
                    did = UUID.randomUUID().toString()
                }
                val attempt = if (newAttempt > 0) newAttempt else 1
                // The final constructor argument is 1 on this path and 0 on the kind 4 path.
                val newModel = OaidModel(
                    deviceOaid,
                    did,
                    deviceAvailable,
                    elapsed,
                    System.currentTimeMillis(),
                    attempt,
                    loader.details,
                    1
                )
                // save back
                val prefs = repository.prefs as SharedPreferences
                // apply commits to disk asynchronously, so the saved JSON may not be on disk yet
                // when observers are notified below.
                prefs.edit().putString("oaid", newModel.toJson().toString()).apply()
                newModel
            } else {
                null
            }

            // Only a successful fetch replaces the shared values. A failed fetch keeps whatever
            // the cache supplied.
            if (result != null) {
                OaidLoader.currentOaid = result.oaid
                loader.oaidInfo = result.toMap()
            }
            Objects.toString(result)
        } finally {
            // Unlocking first means observer callbacks run without holding the lock.
            lock.unlock()
            val observers = OaidLoader.observers()
            // Observers are notified only when the list is non-empty. The cast assumes every
            // element is an IOaidObserver.
            if (observers != null && observers.size > 0) {
                com.windmill.sdk.widget.e_2.w(observers[0])
                @Suppress("UNCHECKED_CAST")
                OaidHelper.notifyObservers(IOaidObserver.Oaid(OaidLoader.currentOaid), observers as List<IOaidObserver>)
            }
        }
    }

    /**
     * Any kind not matched below, including values above 28 or negative ones, falls to the
     * StateWatcher branch at the end.
     */
    override fun run() {
        when (kind) {
            0 -> {
                // Exceptions from the wrapped runnable are logged and not rethrown, so the calling
                // thread carries on. Errors still propagate.
                try {
                    (payload as Runnable).run()
                } catch (e: Exception) {
                    Log.e("TransportRuntime.Executor", "Background execution failure.", e)
                }
            }
            1 -> {
                val initializer = payload as Initializer
                initializer.guard.runCritical(InitTask(initializer))
            }
            2 -> {
                val instance = payload as LogInstance
                var config: RemoteConfig? = null
                // The config is read only when the instance is ready for getConfig. Otherwise
                // config stays null and nothing is flushed.
                if (!instance.isNotReady("getConfig")) {
                    config = instance.settings.config
                }
                // A flush happens only with a config that is not disabled and whose prefs do not
                // set enter_background_not_send. A missing key counts as false.
                if (config != null && !config.disabled && !config.prefs.getBoolean("enter_background_not_send", false)) {
                    instance.flush()
                }
            }
            3 -> {
                val fail = payload as IDBindCallback
                // This path makes no request and always reports failure with code -2.
                fail.onFail(-2, "BindID http request error, url=null")
            }
            4 -> {
                val repo = payload as OaidHelper
                val repository = repo.store
                val lock = repo.lock
                (DefaultLogger.get() as DefaultLogger).log(1, null, "Oaid#initOaid", *arrayOf<Any?>())
                try {
                    lock.lock()
                    (DefaultLogger.get() as DefaultLogger).log(1, null, "Oaid#initOaid exec", *arrayOf<Any?>())
                    val stored = repository.read()
                    (DefaultLogger.get() as DefaultLogger).log(1, null, "Oaid#initOaid fetch={}", *arrayOf<Any?>(stored))
                    if (stored != null) {
                        OaidHelper.currentOaid = stored.oaid
                        OaidHelper.oaidInfo = stored.toMap()
                    }
                    val start = SystemClock.elapsedRealtime()
                    val ctx = repo.context
                    val dev = repo.provider
                    val oaidResult: OaidResult? = dev?.fetch(ctx)
                    val deviceOaid: String?
                    val deviceAvailable: Boolean?
                    when (oaidResult) {
                        is VendorOaidResult -> {
                            deviceOaid = oaidResult.id
                            deviceAvailable = oaidResult.trackLimited
                            repo.details = oaidResult.details
                        }
                        is OaidResult -> {
                            deviceOaid = oaidResult.id
                            deviceAvailable = oaidResult.trackLimited
                        }
                        else -> {
                            deviceOaid = null
                            deviceAvailable = null
                        }
                    }
                    val elapsed = SystemClock.elapsedRealtime() - start
                    // Same attempt rule as loadOaid: a stored count of 2 gives 3, and no stored
                    // model gives 1.
                    val model = if (deviceOaid != null) {
                        var did = stored?.requestId
                        val newAttempt = if (stored != null) stored.requestCount + 1 else -1
                        if (TextUtils.isEmpty(did)) did = UUID.randomUUID().toString()
                        val attempt = if (newAttempt > 0) newAttempt else 1
                        val m = OaidModel(
                            deviceOaid, did, deviceAvailable,
                            elapsed, System.currentTimeMillis(), attempt, repo.details, 0
                        )
                        repository.prefs.edit()
                            .putString("oaid", m.toJson().toString()).apply()
                        m
                    } else null
                    if (model != null) {
                        OaidHelper.currentOaid = model.oaid
                        OaidHelper.oaidInfo = model.toMap()
                    }
                    (DefaultLogger.get() as DefaultLogger).log(1, null, "Oaid#initOaid oaidModel={}", *arrayOf<Any?>(model))
                } finally {
                    lock.unlock()
                    // This runs even when the read or fetch threw, so observers and the callback
                    // get the current value, which may be the cached one or null.
                    OaidHelper.notifyObservers(
                        IOaidObserver.Oaid(OaidHelper.currentOaid),
                        OaidHelper.observers()
                    )
                    val cb = OaidHelper.callback
                    // A null callback is skipped.
                    cb?.onOaid(OaidHelper.oaidInfo)
                }
            }
            5 -> {
                // For each entry in dirs, each of the six names gives a path of the form
                // dir/name.dat via BasePaths.builder, and the file is deleted if it exists. Two
                // directories give at most twelve deletions.
                val obj = payload as DeprecatedFileCleaner
                val fileList = obj.dirs
                try {
                    var i = 0
                    while (i < fileList.size) {
                        val nameList = arrayOf(
                            "openudid", "clientudid", "serial_number", "sim_serial_number", "udid", "device_id"
                        )
                        var j = 0
                        while (j < nameList.size) {
                            val nameItem = nameList[j]
                            // Each file has its own try, so a failure is logged and the loops move
                            // on to the next name and directory.
                            try {
                                val fname = fileList[i] as String?
                                if (!TextUtils.isEmpty(fname)) {
                                    val baseDir = BasePaths.builder(fname)
                                    val fileName = "$baseDir${File.separator}$nameItem.dat"
                                    val fVar = File(fileName)
                                    if (fVar.exists()) {
                                        fVar.delete()
                                    }
                                }
                            } catch (e2: Exception) {
                                (DefaultLogger.get() as DefaultLogger).error(null, "DeprecatedFileCleaner execute failed", e2, *arrayOf<Any?>())
                            }
                            j++
                        }
                        i++
                    }
                } catch (ignored: Exception) {
                }
            }
            6 -> {
                (payload as DeferredAction).action.execute()
            }
            7 -> {
                // The current activity is held by weak reference. If it has been collected,
                // nothing runs.
                val task = payload as ViewTask
                val tracker = task.tracker
                val activity = tracker.current.ref.get() as Activity?
                if (activity != null) {
                    val instance = tracker.instance
                    try {
                        // Tracked views are kept per activity in a WeakHashMap keyed by View, so
                        // entries drop out once a view is collected.
                        val cacheMap = tracker.activityViews.get(activity) as WeakHashMap<*, *>?
                        if (cacheMap != null) {
                            val iterator = cacheMap.entries.iterator()
                            // The first tracked entry always ends in an exception, which is logged below.
                            if (iterator.hasNext()) {
                                val entry = iterator.next()
                                val v = entry.key as View
                                if (entry.value == null) {
                                    throw NullPointerException()
                                }
                                throw ClassCastException()
                            }
                        }
                    } catch (e: Throwable) {
                        instance.logger.error(7, e, "Run task failed")
                    }
                }
            }
            8 -> {
                // Any Throwable from the check, Errors included, is reported under the NPTH_CATCH
                // tag instead of propagating.
                try {
                    (payload as Monitor).check()
                } catch (t: Throwable) {
                    com.apm.insight.b.a
                    CrashReporter.report("NPTH_CATCH", t)
                }
            }
            9 -> {
                val watchdog = payload as Watchdog
                // A stopped watchdog does nothing and posts nothing, which ends the 500 ms cycle.
                if (!watchdog.stopped) {
                    val monitor = watchdog.monitor
                    // The empty block waits until no other thread holds monitor.lock before the
                    // task runs.
                    synchronized(monitor.lock) {}
                    monitor.task.run()
                    // lastBeat uses uptimeMillis. AliveMarker.lastWrite is set from the same
                    // value, so the 30 s throttle below compares times on one clock.
                    Watchdog.lastBeat = SystemClock.uptimeMillis()
                    Heartbeat.beat()
                    // Posting nextTask after every beat keeps the watchdog cycling every 500 ms
                    // until stopped.
                    Scheduler.get().postDelayed(watchdog.nextTask, 500L)
                    val now = Watchdog.lastBeat
                    // Refresh the alive marker file at most every 30 seconds.
                    if (now - AliveMarker.lastWrite >= 30000L) {
                        AliveMarker.lastWrite = now
                        try {
                            val file = AliveMarker.file()
                            // The file holds wall-clock time, not the uptime used for throttling.
                            // An IOException only skips this write, and because lastWrite is
                            // already advanced, the next attempt comes 30 s later.
                            TextFiles.write(System.currentTimeMillis().toString(), file, false)
                        } catch (e: IOException) {
                        }
                    }
                }
            }
            10 -> {
                (payload as ClientConnection).resume()
            }
            11 -> {
                val client = ((payload as Relay).target as ClientConnection).client
                // The reason text starts with the client's runtime class name.
                client.disconnect(client.javaClass.name + " disconnecting because it was signed out.")
            }
            12 -> {
                (payload as SignInHandler).listener.onResult(ResultCode(4))
            }
            13 -> {
                throw NullPointerException()
            }
            14, 15 -> {
                // currentTimeMillis is read once per listener, so listeners may see slightly
                // different timestamps.
                val source = payload as TickSource
                try {
                    for (listener in source.listeners) {
                        listener.onTimeEvent(System.currentTimeMillis())
                    }
                    val queue = source.queue
                    // The message carries this runnable as its callback, so the handler runs it
                    // again after 30 s. If an OutOfMemoryError leaves the listener loop, this send
                    // is skipped and no further tick is queued from this run.
                    queue.sendDelayed(Message.obtain(queue.handler, this), 30000L)
                } catch (ignored: OutOfMemoryError) {
                }
            }
            16 -> {
                // Front messages are drained before timed ones. Each is put at the very front, so
                // A polled before B ends up with B ahead of A. With no handler, messages are still
                // polled and so dropped.
                val queue = payload as MessageQueue
                while (!queue.frontQueue.isEmpty()) {
                    val front = queue.frontQueue.poll() as Message
                    if (queue.handler != null) {
                        queue.handler.sendMessageAtFrontOfQueue(front)
                    }
                }
                while (!queue.timedQueue.isEmpty()) {
                    val timed = queue.timedQueue.poll() as TimedMessage
                    if (queue.handler != null) {
                        // The handler reads time as an uptimeMillis value, the base
                        // Handler.sendMessageAtTime uses.
                        queue.handler.sendMessageAtTime(timed.message, timed.time)
                    }
                }
            }
            17 -> {
                Debug.log("Recheck uncaught exception handler.")
                val guard = payload as HandlerGuard
                // recheckCount climbs 0, 1, 2 to 3 across runs. After the third reinstall no
                // further recheckTask is posted.
                if (guard.recheckCount < 3) {
                    guard.recheckCount++
                    guard.install()
                    Scheduler.get().postDelayed(guard.recheckTask, 30000L)
                }
            }
            18 -> {
                (payload as Debouncer).pending = false
            }
            19 -> {
                val uploader = payload as o_2
                // Everything in this branch is skipped while isStopUpload is true.
                if (!Npth.isStopUpload()) {
                    if (!o_2.e.isEmpty() && UploadState.ready) {
                        o_2.e()
                    }
                    uploader.d()
                    uploader.a.b(uploader.c, 30000L)
                }
            }
            20 -> {
                // Same draining as kind 16, but each send has its own try, so a throwing handler
                // costs only that message and draining continues.
                val queue = payload as SafeMessageQueue
                while (!queue.frontQueue.isEmpty()) {
                    val front = queue.frontQueue.poll() as Message
                    if (queue.handler != null) {
                        try {
                            queue.handler.sendMessageAtFrontOfQueue(front)
                        } catch (e: Throwable) {
                        }
                    }
                }
                while (!queue.timedQueue.isEmpty()) {
                    val queued = queue.timedQueue.poll() as QueuedMessage
                    if (queue.handler != null) {
                        try {
                            queue.handler.sendMessageAtTime(queued.message, queued.time)
                        } catch (e: Throwable) {
                        }
                    }
                }
            }
            21 -> {
                val journal = payload as JournalCache
                // Locking the journal object excludes any other code synchronized on the same
                // instance.
                synchronized(journal) {
                    // Work is done only when the journal is initialized and not closed. The
                    // non-short-circuit or evaluates both flags.
                    if (!(!journal.initialized or journal.closed)) {
                        try {
                            // A failed trim only sets trimFailed, and the rebuild check below
                            // still runs.
                            journal.trimToSize()
                        } catch (e: IOException) {
                            journal.trimFailed = true
                        }
                        try {
                            if (journal.needsRebuild()) {
                                journal.rebuildJournal()
                                // After a successful rebuild the redundant operation count starts
                                // over from 0.
                                journal.redundantOpCount = 0
                            }
                        } catch (e: IOException) {
                            journal.rebuildFailed = true
                            // On rebuild failure, later journal writes go to a sink that discards
                            // them.
                            journal.journalWriter = Okio.buffer(Okio.blackhole())
                        }
                    }
                }
            }
            22 -> {
                val startupTask = payload as StartupTask
                // The target is drained while holding startupTask.lock.
                synchronized(startupTask.lock) {
                    val queue = startupTask.target
                    queue.drain()
                }
            }
            23 -> {
                val action = payload as ReloadAction
                // INVISIBLE, not GONE, so the error view keeps its layout space while the page
                // reloads.
                action.errorView.setVisibility(View.INVISIBLE)
                action.page.webView.reload()
            }
            24 -> {
                // When posted by kind 25 below, the payload is that kind 25 runner, whose payload
                // is the Engine whose pending item is dispatched.
                val engine = (payload as TaskRunner).payload as Engine
                engine.dispatch(engine.pending)
            }
            25 -> {
                val engine = payload as Engine
                // Builds a launch record for a fresh session and stores it. Nothing is built
                // unless a log instance exists for the engine's appId.
                var launchCase: LaunchRecord? = null
                try {
                    val instance = AppLog.getInstance(engine.config.appId())
                    if (instance != null) {
                        val session = engine.session
                        try {
                            // Each run assigns a new random session id. observed records whether a
                            // launch observer was registered at that moment.
                            session.sessionId = UUID.randomUUID().toString()
                            val observer = Registry.launchObserver
                            session.observed = observer != null
                        } catch (e: Throwable) {
                            e.printStackTrace()
                        }
                        // The record copies the session id from engine.session after the block
                        // above, so it matches the id just assigned unless that assignment threw.
                        val record = LaunchRecord()
                        record.sessionId = engine.session.sessionId
                        record.eventId = 10001L
                        record.setTime(System.currentTimeMillis())
                        record.userId = engine.config.userId()
                        record.userType = engine.config.userType()
                        record.startType = Session.startType
                        record.userUniqueId = instance.getUserUniqueID()
                        record.ssid = instance.getSsid()
                        record.abSdkVersion = instance.getAbSdkVersion()
                        record.status = 0
                        Trace.info("Engine create Launch sid = " + record.sessionId, null)
                        launchCase = record
                    }
                } catch (e2: Throwable) {
                    e2.printStackTrace()
                }
                // insert takes a list, which here always holds the one launch record.
                if (launchCase != null) {
                    try {
                        val list = ArrayList<Any?>()
                        list.add(launchCase)
                        (payload as Engine).storage().insert(list)
                        // A missing bd_did key gives an empty string, so dispatch is posted only
                        // when a device id is in the header and a handler exists.
                        val did = (payload as Engine).config.header.optString("bd_did", "")
                        if ((payload as Engine).handler != null && !TextUtils.isEmpty(did)) {
                            (payload as Engine).handler.post(TaskRunner(this, 24))
                        }
                    } catch (e3: Throwable) {
                        e3.printStackTrace()
                    }
                }
            }
            26 -> {
                // Same deletion as kind 5, except paths are built with DirPaths.builder and
                // failures are printed rather than logged.
                val cleaner = payload as DeprecatedFileCleaner
                try {
                    var k = 0
                    while (k < cleaner.dirs.size) {
                        val nameList = arrayOf(
                            "openudid", "clientudid", "serial_number", "sim_serial_number", "udid", "device_id"
                        )
                        for (i in nameList) {
                            try {
                                val dir = cleaner.dirs[k] as String?
                                if (!TextUtils.isEmpty(dir)) {
                                    val path = DirPaths.builder(dir).append(File.separator).append(i).append(".dat").toString()
                                    val fVar = File(path)
                                    if (fVar.exists()) fVar.delete()
                                }
                            } catch (e4: Exception) {
                                e4.printStackTrace()
                            }
                        }
                        k++
                    }
                } catch (ignored: Exception) {
                }
            }
            // Only Exceptions from the wrapped runner are caught; Errors still propagate.
            27 -> {
                try {
                    (payload as TaskRunner).run()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            28 -> {
                loadOaid()
            }
            else -> {
                // Polls the watcher: when isStarted differs from the stored started flag, the flag
                // is updated and onStateChanged fires once, then this runnable is posted again.
                val h = payload as StateWatcher
                val isStarted = h.isStarted()
                if (isStarted != h.started) {
                    h.started = isStarted
                    h.onStateChanged(if (isStarted) RunState.Started else RunState.Stopped)
                }
                val handler = h.handler as Handler
                // The interval comes from a ValueBox. A value of 250 repeats the poll after 250
                // ms, and a null value falls back to 100 ms.
                val timerInterval = (h.interval as ValueBox).value as Int?
                handler.postDelayed(this, timerInterval?.toLong() ?: 100L)
            }
        }
    }
}
