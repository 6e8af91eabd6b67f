/*
 * Writes text to a file, replacing its contents or appending depending on the flag.
 */
package util

import java.io.File

object TextFiles {
    fun write(text: String, file: File, append: Boolean) {
        if (append) file.appendText(text) else file.writeText(text)
    }
}
