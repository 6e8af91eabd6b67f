/*
 * Installs itself as the JVM-wide default uncaught-exception handler and remembers the handler it
 * displaced. If it is already installed, the remembered handler is left as it was. On a crash it
 * logs the throwable through CrashReporter, then forwards it to the displaced handler, if there is
 * one.
 */
package crash

import app.tasks.TaskRunner
import util.CrashReporter

class HandlerGuard : Thread.UncaughtExceptionHandler {
    var recheckCount = 0
    val recheckTask = TaskRunner(this, 17)
    private var replaced: Thread.UncaughtExceptionHandler? = null

    fun install() {
        val current = Thread.getDefaultUncaughtExceptionHandler()
        if (current !== this) {
            replaced = current
            Thread.setDefaultUncaughtExceptionHandler(this)
        }
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        CrashReporter.report("HandlerGuard", e)
        replaced?.uncaughtException(t, e)
    }
}
