/*
 * Plain JUnit tests of two helpers. BlockCounter counts each successful tryBlock, so two blocks
 * need two unblocks and a third unblock throws. threadLocalValueOf sets a ThreadLocal value only
 * for the coroutine context it is added to.
 */
package app.filelock

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class BlockCounterAndThreadLocalTest {

    @Test
    fun blocksAreCountedAndAnUnbalancedUnblockThrows() {
        val counter = BlockCounter {}
        assertTrue(counter.tryBlock())
        assertTrue(counter.tryBlock())
        counter.unblock()
        counter.unblock()
        val error = assertThrows(IllegalStateException::class.java) { counter.unblock() }
        assertEquals("Unbalanced call to unblock() detected.", error.message)
    }

    @Test
    fun theThreadLocalHoldsTheValueWhileTheCoroutineRuns() {
        val local = ThreadLocal<String>()
        val seen = runBlocking {
            withContext(Dispatchers.Default + local.threadLocalValueOf("job")) { local.get() to currentThreadId }
        }
        assertEquals("job", seen.first)
        // The value is seen on a Default worker thread, and on the calling thread it is unset
        // again afterwards.
        assertTrue(seen.second != currentThreadId)
        assertNull(local.get())
    }
}
