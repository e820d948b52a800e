/*
 * The plugin's side that ContextBoundCoroutine works with: the context its work runs in, and
 * processItems, which hands the items back as a list worked in that context.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext

class FilePickerPlugin(val context: CoroutineContext) {
    suspend fun processItems(items: List<Any?>): Any? = withContext(context) { items.toList() }
}
