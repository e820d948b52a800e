/*
 * Turns picked URIs into reply entries: each file's name, size, URI and path (a copy in the cache
 * directory unless uncached), with its bytes when data is wanted; and gives the directory path of
 * an external storage document.
 */
package unnamed

import android.app.Activity
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import java.io.File

object FileUtils {
    fun resolveUri(activity: Activity, uri: Uri, mode: Int): Uri = uri

    fun addFile(
        activity: Activity,
        uri: Uri,
        withData: Boolean,
        files: ArrayList<Any>,
        uncached: Boolean,
        readWrite: Boolean,
    ) {
        val resolver = activity.contentResolver
        val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
            ?: uri.lastPathSegment ?: return
        val descriptor = resolver.openFileDescriptor(uri, if (readWrite) "rw" else "r") ?: return
        val size = descriptor.statSize
        val bytes = ParcelFileDescriptor.AutoCloseInputStream(descriptor).use {
            if (withData || !uncached) it.readBytes() else null
        }
        val path = if (uncached) {
            uri.toString()
        } else {
            File(activity.cacheDir, name).apply { writeBytes(bytes!!) }.absolutePath
        }
        val file = hashMapOf<String, Any?>("name" to name, "size" to size, "uri" to uri.toString(), "path" to path)
        if (withData) file["bytes"] = bytes
        files.add(file)
    }

    fun getPath(activity: Activity, docUri: Uri): String? {
        if (docUri.authority != "com.android.externalstorage.documents") return null
        val (volume, relative) = DocumentsContract.getDocumentId(docUri).split(":", limit = 2)
        return if (volume == "primary") {
            "${Environment.getExternalStorageDirectory()}/$relative"
        } else {
            "/storage/$volume/$relative"
        }
    }
}
