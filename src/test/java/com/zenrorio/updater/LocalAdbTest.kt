/*
 * Tests how the app finds and uses this device's own adbd through testLocalAdb, installLocal,
 * autoUpdate and NetworkScanner.scan, each against a FakeAdbd on loopback. Working endpoints are
 * checked where they are kept: the adbHost and adbPort entries of the updater_settings
 * preferences, and lastAdbEndpoint. Cancellation and a key the device has not accepted are checked
 * for what they report back to JavaScript.
 */
package com.zenrorio.updater

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.zenrorio.updater.stubs.FakeAdbd
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalAdbTest {
    private val device = Files.createTempDirectory("adbd").toFile()
    private val adbd = FakeAdbd(device, accept = true).start()
    private val js = Js()
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("updater_settings", 0)

    @After
    fun stop() = adbd.stop()

    @Test
    fun testLocalAdbFindsAnExplicitPortAndSavesIt() {
        val found = js.call("NativeUpdater.testLocalAdb ${adbd.port}").value as ReadableMap
        assertTrue(found.getBoolean("ok"))
        assertEquals(adbd.port, found.getInt("port"))
        // A successful test saves the host and port it reached under adbHost and adbPort.
        assertEquals(adbd.port, prefs.getInt("adbPort", -1))
        assertEquals("127.0.0.1", prefs.getString("adbHost", null))
    }

    @Test
    fun testLocalAdbAt5555ScansTheEphemeralRange() {
        // FakeAdbd listens inside the range the scan sweeps, so asking at 5555 still finds it and
        // emits scan progress events.
        assertTrue(adbd.port in 32768..60999)
        val found = js.call("NativeUpdater.testLocalAdb 5555").value as ReadableMap
        assertEquals(adbd.port, found.getInt("port"))
        assertTrue(js.lines.any { it.startsWith("event adbScanProgress") })
    }

    @Test
    fun testLocalAdbReportsAnUnauthorizedPort() {
        adbd.stop() // else the scan finds it authorized
        val refusing = FakeAdbd(Files.createTempDirectory("adbd").toFile(), accept = false).start()
        try {
            val result = js.call("NativeUpdater.testLocalAdb ${refusing.port}").value as ReadableMap
            assertEquals(false, result.getBoolean("ok"))
            // A key the device has not accepted resolves with ok false, unauthorized true and the
            // port, not as a rejection.
            assertTrue(result.getBoolean("unauthorized"))
            assertEquals(refusing.port, result.getInt("port"))
        } finally {
            refusing.stop()
        }
    }

    @Test
    fun cancelTestAdbRejectsCanceled() {
        val promise = js.side.call("NativeUpdater.testLocalAdb 5555")!!
        // Cancels only once the scan has begun, seen from its printed progress message.
        while (js.lines.none { it.contains("Scanning for adbd") }) Thread.sleep(5)
        js.side.call("NativeUpdater.cancelTestAdb")
        assertEquals("CANCELED", promise.await().code)
    }

    @Test
    fun installLocalFindsTheDevicesAdbdAndInstalls() {
        val apk = makeApk(File(device.parentFile, "local-${adbd.port}/app.apk"))
        assertEquals("Success", js.call("AdbInstaller.installLocal ${apk.path}").value)
        // The endpoint that carried the install is remembered in lastAdbEndpoint.
        assertEquals("127.0.0.1" to adbd.port, lastAdbEndpoint)
    }

    @Test
    fun autoUpdateDownloadsVerifiesAndInstalls() {
        val bytes = makeApk(File(device.parentFile, "auto-${adbd.port}/src.apk")).readBytes()
        serve(bytes).use { server ->
            val ok = js.call("NativeUpdater.autoUpdate ${server.url("/a.apk")} tool-1.apk ${sha256(bytes)} ${adbd.port} false null")
            assertEquals("Success", ok.value)
            assertEquals(adbd.port, prefs.getInt("adbPort", -1))
        }
        // Text whose hash matches passes the download but fails at pm, whose failure text comes
        // back inside the AUTO_UPDATE_FAILED message.
        val text = "not an apk".toByteArray()
        serve(text).use { server ->
            val failed = js.call("NativeUpdater.autoUpdate ${server.url("/b.apk")} tool-2.apk ${sha256(text)} ${adbd.port} false null")
            assertEquals("AUTO_UPDATE_FAILED", failed.code)
            assertTrue(failed.message!!, failed.message!!.contains("Failure [INSTALL_PARSE_FAILED_NOT_APK"))
        }
    }

    @Test
    fun networkScannerListsTheAdbdPort() {
        val found = js.call("NetworkScanner.scan ${adbd.port}").value as ReadableArray
        val ports = (0 until found.size()).map { found.getMap(it)!!.getString("host") to found.getMap(it)!!.getInt("port") }
        assertEquals("127.0.0.1" to adbd.port, ports.first())
    }
}
