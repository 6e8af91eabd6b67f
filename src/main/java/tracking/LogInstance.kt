/*
 * Holds an Engine that is assigned after construction.
 */
package tracking

import engine.Engine
import logging.DefaultLogger

class LogInstance {
    lateinit var settings: Engine
    val logger = DefaultLogger.get()

    /**
     * Logs the API name and returns true until settings is assigned. flush has no such check, so
     * calling it earlier throws.
     */
    fun isNotReady(api: String): Boolean {
        if (::settings.isInitialized) return false
        logger.log(3, null, "{}", api)
        return true
    }

    fun flush() {
        settings.dispatch(settings.pending)
    }
}
