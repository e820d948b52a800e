/*
 * Jobs of PickedFilesCollector under Robolectric, with real files in the activity's files dir.
 */
package unnamed

import android.app.Activity
import android.content.ClipData
import android.content.ContentResolver
import android.content.Context
import android.content.IContentProvider
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Parcelable
import android.provider.DocumentsContract
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * Checks PickedFilesCollector under Robolectric with real files written to the activity's files
 * directory and real document tree URIs. Each test calls collectIntent through collect and reads
 * the outcome from the shared Reply. Entry lists come from entries(), while directory paths and
 * errors are read straight from reply.result and reply.code. The last test checks the grants the
 * resolver records, and that a refused grant through RefusingActivity is logged without dropping
 * the picked file.
 */
@RunWith(RobolectricTestRunner::class)
class PickedFilesCollectorTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val collector = PickedFilesCollector()
    /**
     * Shared by every call in a test and never cleared, so result and code keep whatever the
     * latest call left; a test that checks several codes in a row must reset code itself.
     */
    private val reply = Reply()

    class Reply : ResultCallback {
        var result: Any? = null
        var code: String? = null
        override fun success(result: Any?) { this.result = result }
        override fun error(code: String, message: String?) { this.code = code }
    }

    /** An activity whose resolver refuses every persistable grant. */
    class RefusingActivity : Activity() {
        /**
         * acquireProvider gives null, so this resolver reaches no provider, and
         * takePersistableUriPermission always throws SecurityException, which lets a test see how
         * the collector handles a refused grant.
         */
        override fun getContentResolver(): ContentResolver = object : ContentResolver(this) {
            override fun acquireProvider(c: Context?, name: String?): IContentProvider? = null
            override fun releaseProvider(provider: IContentProvider?) = true
            override fun acquireUnstableProvider(c: Context?, name: String?): IContentProvider? = null
            override fun releaseUnstableProvider(provider: IContentProvider?) = true
            override fun unstableProviderDied(provider: IContentProvider?) {}
            override fun takePersistableUriPermission(uri: Uri, modeFlags: Int) = throw SecurityException("refused")
        }
    }

    private fun file(name: String, text: String): Uri =
        Uri.fromFile(File(activity.filesDir, name).apply { writeText(text) })

    /**
     * The defaults give a plain pick: null options, no bytes, kind any and the Robolectric
     * activity; runBlocking finishes the call before the assertions read reply.
     */
    private fun collect(
        intent: Intent?,
        options: HashMap<String, Any?>? = null,
        withData: Boolean = false,
        kind: String = "any",
        on: Activity = activity,
    ) = runBlocking { collector.collectIntent(intent, reply, options, on, 0, withData, kind) }

    @Suppress("UNCHECKED_CAST")
    private fun entries() = reply.result as List<Map<String, Any?>>

    @Test
    fun collectPendingTakesIdsFromTheSessionCounter() = runBlocking {
        val events = ArrayList<ResultEvent>()
        var launches = 0
        val session = PickerSession(object : ResultEvents { override fun publish(event: ResultEvent) { events.add(event) } })
        val delegate = object : PickerDelegate { override fun launch(activity: Any?) { launches++ } }
        val first = PendingRequest()
        val second = PendingRequest()
        collector.collectPending(first, session, delegate, activity, false)
        collector.collectPending(second, session, delegate, null, true)
        // A fresh GuardedRunner reports a count of 3, so IDs 4 and 5 show each call advancing the
        // session's single counter by one.
        assertEquals(4, first.requestId)
        assertEquals(5, second.requestId)
        assertEquals(2, launches)
        // Both calls launch, but only the one with true as last argument publishes, and its null
        // activity is expected to give hash 0.
        assertEquals(listOf(ResultEvent(null, 0, 5)), events)
    }

    @Test
    fun clipDataGivesAnEntryPerFile() {
        val clip = ClipData.newRawUri("files", file("a.txt", "alpha")).apply { addItem(ClipData.Item(file("b.txt", "beta"))) }
        collect(Intent().apply { clipData = clip }, withData = true)
        assertEquals(listOf("a.txt", "b.txt"), entries().map { it["name"] })
        assertArrayEquals("alpha".toByteArray(), entries()[0]["bytes"] as ByteArray)
        // With null options each file is copied into cacheDir under its display name, and path
        // points at that copy.
        assertEquals(File(activity.cacheDir, "b.txt").absolutePath, entries()[1]["path"])
        assertEquals("beta", File(activity.cacheDir, "b.txt").readText())

        val uri = file("c.txt", "gamma")
        // An empty options map, unlike null, is expected to leave the file uncached: path is the
        // URI string and, without withData, there is no bytes key.
        collect(Intent().apply { clipData = ClipData.newRawUri("files", uri) }, options = hashMapOf())
        assertEquals(uri.toString(), entries().single()["path"])
        assertNull(entries().single()["bytes"])
        assertEquals(5L, entries().single()["size"])
    }

    @Test
    fun dataGivesOneEntryOrAnErrorAndDirsGiveTheirPath() {
        collect(Intent().setData(file("single.txt", "one")))
        assertEquals("single.txt", entries().single()["name"])

        collect(Intent().setData(Uri.fromFile(File(activity.filesDir, "missing.txt"))))
        // A URI whose file was never written makes the collector reply with this error code
        // instead of an entry.
        assertEquals("file_picker_error", reply.code)

        val tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Download")
        collect(Intent().setData(tree), options = hashMapOf(), kind = "dir")
        // With an options map the tree URI comes back as is; without one it is turned into a file
        // system path.
        assertEquals(tree.toString(), reply.result)
        collect(Intent().setData(tree), kind = "dir")
        assertEquals("${Environment.getExternalStorageDirectory()}/Download", reply.result)
        collect(Intent().setData(DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "1A2B:Music")), kind = "dir")
        assertEquals("/storage/1A2B/Music", reply.result)

        collect(Intent().setData(DocumentsContract.buildTreeDocumentUri("com.example.documents", "root:x")), kind = "dir")
        // Only the externalstorage authority can be turned into a path; any other gives
        // unknown_path.
        assertEquals("unknown_path", reply.code)
    }

    @Test
    fun extrasGiveTheSelectedUrisOrUnknownActivity() {
        // The Bundle is not a URI and is expected to be skipped, leaving one entry.
        val items = arrayListOf<Parcelable>(file("picked.txt", "p"), Bundle())
        collect(Intent().putParcelableArrayListExtra("selectedItems", items))
        assertEquals(listOf("picked.txt"), entries().map { it["name"] })

        for (intent in listOf(Intent().putExtra("other", 1), Intent(), null)) {
            reply.code = null
            collect(intent)
            assertEquals("unknown_activity", reply.code)
        }
    }

    @Test
    fun takePersistableUriPersistsOnlyForLifetimeWithAutoPersist() {
        val read = file("read.txt", "r")
        val write = file("write.txt", "w")
        // Only calls with the first two flags true are expected to persist a grant; the third flag
        // decides whether write is granted besides read.
        collector.takePersistableUri(true, true, false, activity, read)
        collector.takePersistableUri(true, true, true, activity, write)
        collector.takePersistableUri(false, true, true, activity, file("session.txt", "s"))
        collector.takePersistableUri(true, false, true, activity, file("manual.txt", "m"))
        val granted = activity.contentResolver.persistedUriPermissions.associate { it.uri to (it.isReadPermission to it.isWritePermission) }
        assertEquals(mapOf(read to (true to false), write to (true to true)), granted)

        val refusing = Robolectric.buildActivity(RefusingActivity::class.java).setup().get()
        // Asks for lifetime access through the refusing resolver; the pick must still succeed,
        // with the SecurityException only logged.
        collect(Intent().setData(file("refused.txt", "x")), options = hashMapOf("grant" to "lifetime"), on = refusing)
        assertEquals("refused.txt", entries().single()["name"])
        assertTrue(ShadowLog.getLogsForTag("FilePickerUtils").any { it.throwable is SecurityException })
    }
}
