/*
 * Turns a picker's result into a success or error reply and tags pending requests. collectPending
 * stamps a request with the next value of the session's shared counter and launches the delegate.
 * When data is wanted, it also publishes an event with that id. collectIntent reads the Intent's
 * clipData, data or extras in that order, taking persistable permissions through
 * takePersistableUri for each URI. It turns any Exception or OutOfMemoryError into an error reply.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import android.provider.DocumentsContract
import android.util.Log
import android.os.Build
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.atomic.AtomicInteger

class PickedFilesCollector {
    suspend fun collectPending(
        pending: PendingRequest,
        session: PickerSession,
        delegate: PickerDelegate,
        activity: Any?,
        withData: Boolean,
    ) {

        val runner = session.guardedRunner()
        // The counter is the AtomicInteger in the runner's scope, which getCount also reads, so
        // successive requests on one session get ids like 4 then 5.
        val requestId = (runner.scope.value as AtomicInteger).incrementAndGet()
        pending.requestId = requestId
        delegate.launch(activity)
        if (withData) {
            // A null activity gives hash 0, and the event is still published with the stored
            // request id.
            val activityHash = activity?.hashCode() ?: 0
            val resultEvent = ResultEvent(activity, activityHash, pending.requestId)
            session.events.publish(resultEvent)
        }
    }
    suspend fun collectIntent(
        intent: Intent?,
        payload: ResultCallback,
        options: HashMap<String, Any?>?,
        activity: Activity,
        mode: Int,
        withData: Boolean,
        kind: String,
    ) {
        // A missing Intent is reported as an unknown activity, and nothing further is read.
        if (intent == null) {
            val details = "Unknown activity error, please fill an issue."
            payload.error("unknown_activity", details)
            return
        }

        // autoPersist defaults to true when absent or not a Boolean, any grant other than
        // "lifetime" disables persisting, and any access other than "readWrite" means read only.
        val grantString = options?.get("grant") as? String
        val accessString = options?.get("access") as? String
        val autoPersist = options?.get("autoPersist") as? Boolean ?: true

        val lifetime = grantString == "lifetime"
        val readWrite = accessString == "readWrite"
        // Any non-null options map, even an empty one, sets uncached, which makes a directory pick
        // reply with the raw URI string.
        val uncached = options != null

        val files = ArrayList<Any>()
        try {
            val clipData = intent.clipData
            val dataUri = intent.data

            // clipData takes precedence over data, and extras are consulted only when both are
            // null.
            if (clipData != null) {
                for (i in 0 until clipData.itemCount) {
                    val uri = clipData.getItemAt(i).uri
                    takePersistableUri(lifetime, autoPersist, readWrite, activity, uri)
                    val resolvedUri = FileUtils.resolveUri(activity, uri, mode)
                    FileUtils.addFile(activity, resolvedUri, withData, files, uncached, readWrite)
                }
                // A clipData with zero items still succeeds, with an empty list.
                payload.success(files)
            } else if (dataUri != null) {
                val resolvedUri = FileUtils.resolveUri(activity, dataUri, mode)
                if (kind == "dir") {
                    takePersistableUri(lifetime, autoPersist, readWrite, activity, dataUri)
                    if (uncached) {
                        payload.success(dataUri.toString())
                    } else {
                        // Bảo đảm ta đang dùng tree-uri cho DocumentsContract
                        val docUri = DocumentsContract.buildDocumentUriUsingTree(
                            resolvedUri,
                            DocumentsContract.getTreeDocumentId(resolvedUri)
                        )
                        // The path comes from a document URI built from the tree's own document
                        // id, and a null path becomes an unknown_path error.
                        val dirPath = FileUtils.getPath(activity, docUri)
                        if (dirPath != null) {
                            payload.success(dirPath)
                        } else {
                            payload.error("unknown_path", "Failed to retrieve directory path.")
                        }
                    }
                } else {
                    // Unlike the multi-select branch, an empty list here is reported as an error.
                    takePersistableUri(lifetime, autoPersist, readWrite, activity, dataUri)
                    FileUtils.addFile(activity, resolvedUri, withData, files, uncached, readWrite)

                    if (files.isNotEmpty()) {
                        payload.success(files)
                    } else {
                        payload.error("unknown_path", "Failed to retrieve path.")
                    }
                }
            } else intent.extras?.let { extras ->
                if (extras.containsKey("selectedItems")) {
                    // Lấy ParcelableArrayList một cách an toàn
                    val list =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            ParcelUtils.getSelectedItems(extras)
                        } else {
                            @Suppress("DEPRECATION")
                            extras.getParcelableArrayList<Parcelable>("selectedItems")
                        }
                    // Entries that are not Uri are skipped, and a null list still leads to success
                    // with an empty list.
                    list?.filterIsInstance<Uri>()?.forEach { uri ->
                        takePersistableUri(lifetime, autoPersist, readWrite, activity, uri)
                        FileUtils.addFile(activity, uri, withData, files, uncached, readWrite)
                    }
                    payload.success(files)
                } else {
                    // This gives the same reply as a null extras bundle, which the trailing elvis
                    // handles.
                    payload.error("unknown_activity", "Unknown activity error, please fill an issue.")
                }
            } ?: payload.error("unknown_activity", "Unknown activity error, please fill an issue.")
        } catch (e: OutOfMemoryError) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch to become
            // a reply.
            Log.e("FilePickerUtils", "Out of memory while processing selected files.", e)
            payload.error(
                "out_of_memory",
                "Selected files are too large to load into memory. Disable withData or use withReadStream.",
            )
        } catch (e: Exception) {
            payload.error("file_picker_error", e.message ?: "Unknown error")
        }
    }
    fun takePersistableUri(
        isLifetime: Boolean,
        autoPersistRead: Boolean,
        isReadWrite: Boolean,
        activity: Activity,
        uri: Uri
    ) {
        // lifetime: giữ quyền bằng takePersistableUriPermission để tái sử dụng về sau
        if (isLifetime) {
            if (autoPersistRead) {
                // Persisting needs both lifetime and autoPersist, and readWrite adds the write
                // flag to read; otherwise only read is requested.
                val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        if (isReadWrite) Intent.FLAG_GRANT_WRITE_URI_PERMISSION else 0
                try {
                    activity.contentResolver.takePersistableUriPermission(uri, flags)
                } catch (e: SecurityException) {
                    // A refused grant is only logged, so picking continues.
                    Log.e("FilePickerUtils", "Failed to take persistable URI permission for $uri", e)
                }
            }
        }
    }

}
