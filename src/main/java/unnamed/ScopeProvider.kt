/*
 * Scopes bound to a coroutine context: update applies a block in that context and replies with
 * the items of the block's request. FileListRequest and ContextBlock hold what runInContext gives.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext

class FileListRequest(val items: List<Any?>, val extra: Any?, val flags: Int)

class ContextBlock(val request: FileListRequest, val extra: Any?, val flags: Int)

class ContextScope(val context: CoroutineContext) {
    suspend fun update(block: ContextBlock): Any? = withContext(context) { block.request.items }
}

object ScopeProvider {
    fun forContext(context: CoroutineContext): ContextScope = ContextScope(context)
}
