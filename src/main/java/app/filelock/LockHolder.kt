package app.filelock

import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.FileChannel
import java.nio.channels.FileLock

/**
 * An exclusive lock on "<filename>.lck" that other processes respect: acquire blocks until the
 * lock is free. It is not reentrant; FileLockGuard's in-process lock keeps threads apart.
 */
internal class LockHolder(filename: String) {

    private val lockFile = File("$filename.lck")
    private var channel: FileChannel? = null
    private var lock: FileLock? = null

    fun acquire() {
        lockFile.parentFile?.mkdirs()
        val opened = RandomAccessFile(lockFile, "rw").channel
        try {
            lock = opened.lock()
            channel = opened
        } catch (error: Throwable) {
            opened.close()
            throw error
        }
    }

    fun release() {
        lock?.release()
        channel?.close()
        lock = null
        channel = null
    }
}
