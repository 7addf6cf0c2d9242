package ai.numbereight.sdk.common

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock

internal class LogBuffer(private val file: File) {
    private val lock = ReentrantLock()
    private val pending = StringBuilder()

    companion object {
        private const val LOG_TAG = "LogBuffer"
        private const val BUFFER_SIZE_BYTES = 128_000L
    }

    fun appendLine(str: String) {
        // tryLock keeps the caller from blocking. While clear() or an open snapshot holds the
        // lock, lines go to pending and are written back when that snapshot commits or rolls back.
        // isLocked also covers the main thread, which holds a snapshot's lock and whose tryLock
        // would succeed again.
        if(!lock.isLocked && lock.tryLock()) {
            try {
                if(!file.exists()) {
                    file.parentFile?.mkdirs()
                }
                else if (file.length() > BUFFER_SIZE_BYTES) {
                    Log.w(LOG_TAG, "Cannot append line to buffer - file size exceeded")
                    return
                }

                // appendText adds no separator, so str must carry its own line ending.
                file.appendText(str)
            }
            catch (e: Exception) {
                Log.e(LOG_TAG, "Cannot append line to buffer - clearing file", e)
                // clear() takes the same ReentrantLock again on this thread, which reentrancy
                // allows.
                clear()
            }
            finally {
                lock.unlock()
            }
        }
        else {
            synchronized(pending) {
                pending.append(str)
            }
        }
    }

    fun snapshot(): Snapshot = Snapshot(file, lock, pending)

    override fun toString(): String {
        val snap = snapshot()
        try {
            val content = snap.toString()
            // Committing replaces the file with the pending lines, so reading the log consumes it.
            // On failure, rollback keeps the content.
            snap.commit()
            return content
        } catch(e: Exception) {
            snap.rollback()
            return ""
        }
    }

    fun clear() {
        lock.lock()
        try {
            file.printWriter().use {
                it.print("")
            }
        }
        catch(e: Exception) {
            Log.e(LOG_TAG, "Failed to clear file", e)
        }
        finally {
            lock.unlock()
        }
    }

    class Snapshot internal constructor(private val file: File, private val lock: ReentrantLock, private val overflow: StringBuilder) {
        private val open: AtomicBoolean = AtomicBoolean(true)
        private val handler = Handler(Looper.getMainLooper())

        init {
            // Held by the main thread and unlocked through the main looper, because a ReentrantLock
            // must be released by the thread holding it. On the main thread it is locked at once,
            // so no line reaches the file between the read and the commit; from another thread the
            // lock is posted, and posts run in order, so the lock comes before the unlock.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                lock.lock()
            } else {
                handler.post {
                    lock.lock()
                }
            }
        }

        override fun toString(): String {
            if(!open.get()) {
                throw IllegalStateException("The snapshot has already been committed or rolled back")
            }

            return file.bufferedReader().use {
                // Reads at most 10_000 lines. Beyond that, joinToString appends "..." instead.
                it.lineSequence().joinToString(separator = "\n", limit = 10_000)
            }
        }

        fun commit() {
            if(!open.get()) {
                throw IllegalStateException("The snapshot has already been committed or rolled back")
            }

            open.set(false)
            handler.post {
                synchronized(overflow) {
                    try {
                        // printWriter truncates, so everything this snapshot covered is discarded
                        // and only the pending lines remain.
                        file.printWriter().use {
                            it.print(overflow.toString())
                        }
                        overflow.clear()
                    } catch (e: Exception) {
                        Log.e(LOG_TAG, "Failed to write snapshot overflow back to file after commit", e)
                    } finally {
                        lock.unlock()
                    }
                }
            }
        }

        fun rollback() {
            if(!open.get()) {
                throw IllegalStateException("The snapshot has already been committed or rolled back")
            }

            open.set(false)
            handler.post {
                synchronized(overflow) {
                    try {
                        // Rollback keeps the existing file and adds the pending lines after it.
                        file.appendText(overflow.toString())
                        overflow.clear()
                    } catch (e: Exception) {
                        Log.e(LOG_TAG, "Failed to append overflow to file after rollback", e)
                    } finally {
                        lock.unlock()
                    }
                }
            }
        }
    }
}
