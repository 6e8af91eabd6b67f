/*
 * Global directory and last-write time for an "alive" marker file, defaulting to the temp
 * directory.
 */
package util

import java.io.File

object AliveMarker {
    var lastWrite = 0L
    var dir = File(System.getProperty("java.io.tmpdir"))

    fun file() = File(dir, "alive")
}
