/*
 * Tests the two layers of FileLockGuard: a lock inside the process keyed by the file name, and,
 * when the second argument is true, a file lock on the name plus ".lck" that other processes also
 * see. withLock runs the block under the lock, hands a failure to acquire to its error callback,
 * rethrows the block's own error, and releases both locks in every case. The cross-process checks
 * start a second JVM that runs TryLock.
 */
package app.filelock

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

class FileLockGuardTest {

    @get:Rule
    val folder = TemporaryFolder()

    private class LockFailed(cause: Throwable) : Exception(cause)

    /**
     * The error callback must return Nothing, so it throws a marker exception that the tests can
     * catch apart from other errors.
     */
    private val fail: (Throwable) -> Nothing = { throw LockFailed(it) }

    /** Whether a new JVM can take the lock on the file: the lock must hold across processes. */
    private fun otherProcessCanLock(file: File): Boolean {
        // The child JVM uses this JVM's java executable and class path, so it can load TryLock;
        // the output "locked" means the lock was free.
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), TryLock::class.java.name, file.path)
            .redirectErrorStream(true).start()
        val answer = process.inputStream.bufferedReader().readText().trim()
        process.waitFor()
        return answer == "locked"
    }

    @Test
    fun oneLockPerFileNameWithinTheProcess() {
        val name = File(folder.root, "data").path
        val inside = CountDownLatch(1)
        val leave = CountDownLatch(1)
        // The latches keep the first thread inside its block until the other two threads have been
        // checked.
        val holder = thread { FileLockGuard(name, false).withLock({ inside.countDown(); leave.await() }, fail) }
        inside.await()
        var entered = false
        val sameName = thread { FileLockGuard(name, false).withLock({ entered = true }, fail) }
        val otherName = thread { FileLockGuard("$name-2", false).withLock({}, fail) }
        otherName.join(5_000)
        assertFalse(otherName.isAlive)
        // The short wait only shows that the same-name thread has not entered yet, while the
        // thread with the other name has already finished.
        sameName.join(200)
        assertFalse(entered)
        leave.countDown()
        sameName.join(5_000)
        holder.join()
        assertTrue(entered)
    }

    @Test
    fun crossProcessTheLockFileIsHeldAgainstOtherProcesses() {
        val name = File(folder.root, "data").path
        val lockedOutside = FileLockGuard(name, true).withLock({ otherProcessCanLock(File("$name.lck")) }, fail)
        assertFalse(lockedOutside)
        assertTrue(otherProcessCanLock(File("$name.lck")))
    }

    @Test
    fun aFailureToAcquireReachesOnLockError() {
        // A path below an ordinary file cannot be created, so taking the file lock fails with an
        // IOException.
        val notADirectory = folder.newFile("plain")
        try {
            FileLockGuard(File(notADirectory, "data").path, true).withLock({ fail("ran without the lock") }, fail)
            fail("no error")
        } catch (expected: LockFailed) {
            assertTrue(expected.cause is java.io.IOException)
        }
    }

    @Test
    fun anErrorOfTheBlockIsRethrownAndBothLocksAreReleased() {
        val name = File(folder.root, "data").path
        val error = IllegalStateException("in the block")
        try {
            FileLockGuard(name, true).withLock({ throw error }, fail)
            fail("not rethrown")
        } catch (thrown: IllegalStateException) {
            assertSame(error, thrown)
        }
        val other = thread { FileLockGuard(name, false).withLock({}, fail) }
        other.join(5_000)
        assertFalse(other.isAlive)
        // A successful tryLock from this process after the call shows that the file lock was
        // released.
        RandomAccessFile("$name.lck", "rw").channel.use { assertEquals(true, it.tryLock() != null) }
    }
}

/** Run in another process: prints whether it could take the lock on the file it is given. */
object TryLock {
    @JvmStatic
    fun main(args: Array<String>) {
        RandomAccessFile(args[0], "rw").channel.use { channel ->
            println(if (channel.tryLock() != null) "locked" else "busy")
        }
    }
}
