/*
 * Keeps a directory of files under a byte limit, remembering each file's length in insertion order
 * and appending removals to a journal file. initialize must run first. It loads existing files
 * oldest-modified first, then rebuildJournal writes one CLEAN line per entry and opens
 * journalWriter, which trimToSize depends on. trimToSize evicts the first, and so oldest, entries
 * until size fits maxSize, counting each REMOVE line as a redundant op.
 */
package cache

import java.io.File
import java.io.IOException
import okio.BufferedSink
import okio.Okio

class JournalCache(val directory: File, val maxSize: Long) {
    var initialized = false
    var closed = false
    var trimFailed = false
    var rebuildFailed = false
    var redundantOpCount = 0
    var journalWriter: BufferedSink? = null
    private val journal = File(directory, "journal")
    private val entries = LinkedHashMap<String, Long>()
    private var size = 0L

    fun initialize() {
        val files = directory.listFiles().orEmpty().filter { it != journal }.sortedBy { it.lastModified() }
        for (file in files) {
            entries[file.name] = file.length()
            size += file.length()
        }
        rebuildJournal()
        initialized = true
    }

    fun trimToSize() {
        while (size > maxSize) {
            val name = entries.keys.first()
            val file = File(directory, name)
            if (file.exists() && !file.delete()) throw IOException("failed to delete $file")
            size -= entries.remove(name)!!
            redundantOpCount++
            journalWriter!!.writeUtf8("REMOVE $name\n").flush()
        }
    }

    /**
     * Example: 2000 redundant ops with 1500 entries gives true, while 2000 ops with 2500 entries
     * gives false.
     */
    fun needsRebuild() = redundantOpCount >= 2000 && redundantOpCount >= entries.size

    fun rebuildJournal() {
        journalWriter?.close()
        val tmp = File(directory, "journal.tmp")
        Okio.buffer(Okio.sink(tmp)).use { sink ->
            for ((name, length) in entries) sink.writeUtf8("CLEAN $name $length\n")
        }
        if (!tmp.renameTo(journal)) throw IOException("failed to rename $tmp")
        journalWriter = Okio.buffer(Okio.appendingSink(journal))
    }
}
