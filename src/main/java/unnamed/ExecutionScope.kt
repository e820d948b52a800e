/*
 * What GuardedRunner holds: the scope whose value is the counter, starting at the given number,
 * and plain task holders.
 */
package unnamed

import java.util.concurrent.atomic.AtomicInteger

class ExecutionScope(start: Int) {
    val value: Any = AtomicInteger(start)
}

class HolderTask(val id: Int, val payload: Any?)

class TaskHolder(val id: Int, val task: HolderTask)
