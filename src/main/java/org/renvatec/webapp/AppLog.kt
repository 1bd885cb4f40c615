/*
 * Mirrors every log call into one text file so ErrorReporter can attach recent lines; nothing
 * reaches the file until init sets it, though android.util.Log still gets every line.
 */
package org.renvatec.webapp

import android.content.Context
import android.util.Log
import java.io.File
import java.io.RandomAccessFile

/**
 * Logs to android.util.Log and appends each line to a file under filesDir, whose tail goes into
 * error reports.
 */
object AppLog {
    private const val TAIL_BYTES = 16 * 1024

    @Volatile
    private var file: File? = null

    fun init(ctx: Context) {
        file = File(ctx.filesDir, "app.log")
    }

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
        append("I", tag, msg)
    }

    fun e(tag: String, msg: String, t: Throwable? = null) {
        Log.e(tag, msg, t)
        // The stack trace goes into the same file entry, after a line break.
        append("E", tag, if (t == null) msg else "$msg\n${Log.getStackTraceString(t)}")
    }

    /**
     * The last TAIL_BYTES of the log file, or "" before init or when nothing was logged.
     */
    fun readTail(): String {
        val f = file ?: return ""
        if (!f.exists()) return ""
        return RandomAccessFile(f, "r").use { raf ->
            val start = maxOf(0L, raf.length() - TAIL_BYTES)
            // Reads at most TAIL_BYTES: a 20,000-byte log starts the read at 20,000 − 16,384 =
            // 3,616.
            val buf = ByteArray((raf.length() - start).toInt())
            raf.seek(start)
            raf.readFully(buf)
            String(buf)
        }
    }

    /**
     * Serialises appends, so lines from concurrent threads are written one after another.
     */
    @Synchronized
    private fun append(level: String, tag: String, msg: String) {
        val f = file ?: return
        // A failed write is swallowed, so append never throws out to the logging caller.
        runCatching { f.appendText("${System.currentTimeMillis()} $level/$tag: $msg\n") }
    }
}
