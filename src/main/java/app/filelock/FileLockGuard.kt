package app.filelock

import java.util.concurrent.locks.ReentrantLock

/**
 * Ensures exclusive access to a file per process and, optionally, across processes.
 * The given callback will be executed within a process-wide lock per filename and a separate
 * cross-process lock, if crossProcess is set to true.
 * A single instance of FileLockGuard may be called using concurrent access.
 */
internal class FileLockGuard(
    filename: String,
    crossProcess: Boolean
) {

    companion object {

        /**
         * There is one ReentrantLock per filename, shared by every guard in the process. Entries
         * are never removed.
         */
        private val lockRegistry = mutableMapOf<String, ReentrantLock>()

        private fun newHolder(filename: String): LockHolder {
            return LockHolder(filename)
        }

        private fun lockFor(filename: String): ReentrantLock {
            // The map is not thread-safe, so lookups and inserts are serialized on the companion.
            return synchronized(this) {
                lockRegistry.getOrPut(filename) { ReentrantLock() }
            }
        }
    }

    /**
     * Guards built for the same filename share this lock.
     */
    private val lock = lockFor(filename)

    /**
     * Null means the guard only excludes threads within this process.
     */
    private val holder = if (crossProcess) {
        newHolder(filename)
    } else {
        null
    }

    /**
     * Executes the given onLocked callback in a locked context.
     * A [Throwable] raised while acquiring the cross-process lock is passed to the onLockError callback.
     * A [Throwable] raised by [onLocked] or while releasing the cross-process lock is rethrown.
     */
    fun <T> withLock(
        onLocked: () -> T,
        onLockError: (Throwable) -> Nothing
    ): T {
        // The in-process lock is taken first and released last, so it wraps the cross-process
        // acquire and release.
        lock.lock()
        try {
            var completed = false
            try {
                holder?.acquire()
                try {
                    // This is set before onLocked runs, so only a failure in acquire reaches
                    // onLockError. Failures from onLocked or release are rethrown.
                    completed = true
                    return onLocked()
                } finally {
                    holder?.release()
                }
            } catch (error: Throwable) {
                if (!completed) {
                    // onLockError returns Nothing, so it must throw.
                    onLockError(error)
                }
                throw error
            }
        } finally {
            lock.unlock()
        }
    }
}
