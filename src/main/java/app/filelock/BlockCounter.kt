package app.filelock

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Counts blocking operations that are in progress. Once closed, new ones are refused.
 */
class BlockCounter(
    private val closeAction: () -> Unit
) {
    private val blockCount = AtomicInteger(0)
    private val closed = AtomicBoolean(false)

    private val isClosed: Boolean
        get() = closed.get()

    /**
     * Registers a blocking operation.
     * Returns false if already closed and no new blocking operations should be accepted.
     */
    fun tryBlock(): Boolean {
        // The closed check and the increment share one monitor.
        synchronized(this) {
            if (!isClosed) {
                blockCount.incrementAndGet()
                return true
            }
        }

        return false
    }

    /**
     * Indicates that a blocking operation has finished.
     */
    fun unblock() {
        synchronized(this) {
            blockCount.decrementAndGet()
            // An unblock without a matching tryBlock makes the count negative and throws
            // IllegalStateException.
            check(blockCount.get() >= 0) { "Unbalanced call to unblock() detected." }
        }
    }
}
