/*
 * Jobs of ContextBoundCoroutine, GuardedRunner and NoOpSuspendBlock.
 */
package unnamed

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Checks that ContextBoundCoroutine's run and pick methods hand back their items, that
 * GuardedRunner's locked runs leave the mutex as they found it, the fixed starting count and the
 * throwing NoOpSuspendBlock.
 */
class RunnerTest {
    private val plugin = FilePickerPlugin(Dispatchers.Default)

    @Test
    fun runInContextRepliesWithTheItems() = runBlocking {
        assertEquals(listOf("a", null, 3), ContextBoundCoroutine(plugin, listOf("a", null, 3)).runInContext())
    }

    @Test
    fun pickMethodsReplyWithProcessedItems() = runBlocking {
        val coroutine = ContextBoundCoroutine(plugin, listOf("x", "y"))
        assertEquals(listOf("x", "y"), coroutine.pickFiles())
        assertEquals(listOf("x", "y"), coroutine.pickFilesAlternate())
        assertEquals(emptyList<Any?>(), ContextBoundCoroutine(plugin, emptyList()).pickFiles())
    }

    @Test
    fun runLockedReleasesTheMutexAlsoAfterAThrow() = runBlocking {
        val runner = GuardedRunner("test")
        // The block runs while the mutex is held, and its value comes back through runLocked.
        assertEquals(true, runner.runLocked { runner.mutex.isLocked })
        assertFalse(runner.mutex.isLocked)
        // The exception still reaches the caller, but the mutex must be released anyway.
        val thrown = runCatching { runner.runLocked { throw IllegalStateException("boom") } }
        assertTrue(thrown.exceptionOrNull() is IllegalStateException)
        assertFalse(runner.mutex.isLocked)
    }

    @Test
    fun tryRunLockedUnlocksOnlyTheLockItTook() = runBlocking {
        val runner = GuardedRunner("test")
        assertEquals(true, runner.tryRunLocked { it })
        assertFalse(runner.mutex.isLocked)
        runner.mutex.lock()
        // With the mutex already held elsewhere the block is told false, and the outside lock is
        // left in place.
        assertEquals(false, runner.tryRunLocked { it })
        assertTrue(runner.mutex.isLocked)
    }

    @Test
    fun countStartsAtThreeAndNoOpBlockThrows() = runBlocking {
        assertEquals(3, GuardedRunner("test").getCount())
        // invoke on a fresh NoOpSuspendBlock is expected to end in NullPointerException.
        assertTrue(runCatching { NoOpSuspendBlock().invoke() }.exceptionOrNull() is NullPointerException)
    }
}
