/*
 * Runs suspend blocks under one Mutex, either waiting for the lock or trying it once, and reads a
 * counter kept in scope.value.
 */
package unnamed

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.sync.Mutex

class GuardedRunner(name: String) {
    val mutex = Mutex()
    val scope = ExecutionScope(3)
    val holder = TaskHolder(25, HolderTask(2, null))

    suspend fun runLocked(block: suspend () -> Any?): Any? {
        mutex.lock()
        return try {
            block()
        } finally {
            mutex.unlock()
        }
    }

    suspend fun tryRunLocked(action: suspend (Boolean) -> Any?): Any? {
        val locked = mutex.tryLock()
        return try {
            action(locked)
        } finally {
            // Unlocks only if tryLock succeeded, since action runs either way and is told through
            // its flag whether it holds the lock.
            if (locked) mutex.unlock()
        }
    }

    fun getCount(): Int = (scope.value as AtomicInteger).get()
}
