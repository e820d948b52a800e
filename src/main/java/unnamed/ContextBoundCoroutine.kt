/*
 * Passes the plugin's items on: runInContext wraps them in a request applied by a scope picked
 * from the plugin's context, and both pick methods hand them to processItems.
 */
package unnamed

class ContextBoundCoroutine(private val plugin: FilePickerPlugin,private val items: List<Any?>) {
    suspend fun runInContext(): Any? {
        val scope = ScopeProvider.forContext(plugin.context)
        val request = FileListRequest(items, null, 3)
        val block = ContextBlock(request, null, 1)
        return scope.update(block)
    }
    suspend fun pickFiles(): Any? {
        return plugin.processItems(items)
    }

    suspend fun pickFilesAlternate(): Any? {
        return plugin.processItems(items)
    }
}
