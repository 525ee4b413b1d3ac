/*
 * Exercises NativeUpdater's download path against local MockWebServer instances from serve(), with
 * files landing in the downloads folder of the app cache. It covers segmented and single-stream
 * fetching, pausing and resuming through the .part file, canceling, SHA-256 mismatch, handing the
 * APK to the system installer through FileProvider with a foreground service running, and the
 * cache listing and cleanup calls. The 5 MiB body comes from a fixed seed, so it is the same on
 * every run.
 */
package com.zenrorio.updater

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import androidx.core.content.FileProvider
import com.facebook.react.bridge.ReadableArray
import java.io.File
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private val app = RuntimeEnvironment.getApplication()
    private val js = Js()
    private val dir = File(app.cacheDir, "downloads")
    private val big = Random(1).nextBytes(5 * 1024 * 1024)

    @Before
    fun clearFileProviderCache() {
        // FileProvider keeps its parsed path settings in the static sCache map; clearing it by
        // reflection before each test lets each fresh Robolectric application build its own.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
    }

    private fun activeNotifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).activeNotifications

    @Test
    fun bigFilesComeInParallelSegmentsAndOneStreamWhenRangeIsIgnored() {
        serve(big).use { server ->
            assertNull(js.call("NativeUpdater.downloadOnly ${server.url("/a")} a.apk ${sha256(big)} false null").code)
            assertArrayEquals(big, File(dir, "a.apk").readBytes())
            // the 1-byte probe, then one request a segment
            assertEquals(3, server.requestCount)
        }
        serve(big, ranges = false).use { server ->
            assertNull(js.call("NativeUpdater.downloadOnly ${server.url("/b")} b.apk ${sha256(big)} false null").code)
            assertArrayEquals(big, File(dir, "b.apk").readBytes())
            // Without Range support the probe gets a plain 200, so the download falls back to one
            // stream after it: two requests in all.
            assertEquals(2, server.requestCount)
        }
    }

    @Test
    fun pauseKeepsThePartialAndAResumeContinuesFromItsLength() {
        val bytes = big.copyOf(1024 * 1024)
        // 1 MiB served at 64 KiB every 20 ms, so the download is still running when the pause
        // arrives.
        serve(bytes, ranges = false, slow = true).use { server ->
            val promise = js.side.call("NativeUpdater.downloadOnly ${server.url("/p")} p.apk \"\" true null")!!
            val part = File(dir, "p.apk.part")
            // Waits until at least 128 KiB of the partial is on disk before pausing.
            while (part.length() < 128 * 1024) Thread.sleep(5)
            js.side.call("NativeUpdater.pauseDownload p.apk")
            assertEquals("PAUSED", promise.await().code)
            // a paused download's partial survives clearing the partials
            assertEquals(0.0, js.call("NativeUpdater.clearPartialDownloads").value)
            assertTrue(part.length() > 0)
        }
        // The length left on disk becomes the resume offset, so the first request to the
        // range-aware server must ask for bytes=kept- and the joined file must still equal all the
        // bytes.
        val kept = File(dir, "p.apk.part").length()
        serve(bytes).use { server ->
            assertNull(js.call("NativeUpdater.downloadOnly ${server.url("/p")} p.apk ${sha256(bytes)} true null").code)
            assertEquals("bytes=$kept-", server.takeRequest().getHeader("Range"))
            assertArrayEquals(bytes, File(dir, "p.apk").readBytes())
        }
    }

    @Test
    fun cancelRemovesThePartialAndAnEmptyUrlIsRefused() {
        serve(big, ranges = false, slow = true).use { server ->
            val promise = js.side.call("NativeUpdater.downloadOnly ${server.url("/c")} c.apk \"\" false null")!!
            // Waits for the first bytes so the cancel hits a download in progress.
            while (File(dir, "c.apk.part").length() == 0L) Thread.sleep(5)
            js.side.call("NativeUpdater.cancelDownload c.apk")
            assertEquals("CANCELED", promise.await().code)
            // Unlike a pause, a cancel deletes the partial.
            assertFalse(File(dir, "c.apk.part").exists())
        }
        // An empty URL is rejected up front with NO_URL.
        assertEquals("NO_URL", js.call("NativeUpdater.downloadOnly \"\" d.apk \"\" false null").code)
    }

    @Test
    fun aWrongSha256IsFetchedOnceMoreThenRejected() {
        val bytes = "apk".toByteArray()
        serve(bytes).use { server ->
            val result = js.call("NativeUpdater.downloadOnly ${server.url("/w")} w.apk ${sha256("other".toByteArray())} false null")
            assertEquals("SHA256_MISMATCH", result.code)
            // Two requests for each attempt, and two attempts before the rejection.
            assertEquals(4, server.requestCount)
            // the file goes just after the rejection
            for (i in 0 until 100) if (File(dir, "w.apk").exists()) Thread.sleep(10)
            assertFalse(File(dir, "w.apk").exists())
        }
    }

    @Test
    fun downloadAndInstallAndInstallCachedHandTheApkToTheInstaller() {
        val bytes = big.copyOf(300 * 1024)
        serve(bytes, slow = true).use { server ->
            js.side.run("NativeUpdater.downloadAndInstall ${server.url("/i")} i.apk ${sha256(bytes)} false Tool")
        }
        assertTrue(js.lines.any { it.endsWith("false Tool -> resolve null") })
        // While the download ran, a notification titled Downloading… or with the app label Tool
        // was printed.
        assertTrue(js.lines.any { it.matches(Regex("notification \\d+: (Downloading…|Tool) \\| .*")) })
        // events, and the foreground notification while it ran
        val events = js.lines.filter { it.startsWith("event ") }.map { it.split(' ')[1] }
        // distinct() collapses repeated progress events, leaving the stages in the order they
        // first appeared.
        assertEquals(listOf("downloadStart", "downloadProgress", "downloadComplete", "installing"), events.distinct())
        assertEquals(DownloadForeground::class.java.name, shadowOf(app).nextStartedService.component?.className)
        // The installer was opened with a content URI, never a file path.
        assertTrue(js.lines.any { it.startsWith("activity android.intent.action.VIEW content://") })
        assertTrue(activeNotifications().isEmpty())

        // installCached reuses i.apk already in the cache, given its hash.
        assertNull(js.call("NativeUpdater.installCached i.apk ${sha256(bytes)}").code)
        assertInstallerGot("i.apk")
        assertEquals("NO_FILE", js.call("NativeUpdater.installCached gone.apk \"\"").code)
        // A name that climbs out of the directory is refused with INVALID_FILE_NAME rather than
        // NO_FILE.
        assertEquals("INVALID_FILE_NAME", js.call("NativeUpdater.installCached ../i.apk \"\"").code)
    }

    @Test
    fun aStickyRestartWithNoDownloadLeftStopsTheService() {
        val service = Robolectric.setupService(DownloadForeground::class.java)
        // A null intent is what a sticky restart delivers; with no download left the service
        // answers START_NOT_STICKY and stops itself.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    /**
     * The installer must get a VIEW intent for the FileProvider URI under the downloads path,
     * typed as an APK, with every notification gone.
     */
    private fun assertInstallerGot(name: String) {
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://com.zenrorio.updater.fileprovider/downloads/$name", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(activeNotifications().isEmpty())
    }

    @Test
    fun cacheCallsListFreeAndDelete() {
        dir.mkdirs()
        File(dir, "b.apk").writeBytes(ByteArray(10))
        // Names ending in .part or .part followed by a number count as partial; the others are
        // finished files.
        File(dir, "a.apk.part").writeBytes(ByteArray(3))
        File(dir, "c.apk.part.0").writeBytes(ByteArray(4))
        File(dir, "d.apk").writeBytes(ByteArray(5))
        val list = js.call("NativeUpdater.getDownloadStorageInfo").value as ReadableArray
        // The listing comes back sorted by name, each entry flagged as partial or not.
        assertEquals(listOf("a.apk.part" to true, "b.apk" to false, "c.apk.part.0" to true, "d.apk" to false),
            (0 until list.size()).map { list.getMap(it)!!.getString("fileName") to list.getMap(it)!!.getBoolean("partial") })
        assertEquals(File(dir, "b.apk").absolutePath, js.call("NativeUpdater.getCachedFilePath b.apk").value)
        // Only finished files are found, so a.apk, which exists only as a.apk.part, gives null.
        assertNull(js.call("NativeUpdater.getCachedFilePath a.apk").value)

        js.side.call("NativeUpdater.deleteCachedFile d.apk")
        assertFalse(File(dir, "d.apk").exists())
        // After deleting d.apk the finished files hold b.apk's 10 bytes and the partials 3 + 4 =
        // 7; the two clears together empty the directory.
        assertEquals(10.0, js.call("NativeUpdater.clearDownloadCache").value)
        assertEquals(7.0, js.call("NativeUpdater.clearPartialDownloads").value)
        assertEquals(emptyList<String>(), dir.list()!!.toList())
    }
}
