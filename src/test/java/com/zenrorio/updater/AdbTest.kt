/*
 * Drives the AdbInstaller and NativeUpdater modules through the Js helper, as JavaScript would
 * reach them, against a FakeAdbd on loopback whose device storage lives in a temporary directory.
 * Each test gets a fresh adbd that accepts keys and reports model TV1, and stops it afterwards.
 * Resolved values and rejection codes or messages are checked exactly as the promise delivers
 * them.
 */
package com.zenrorio.updater

import com.facebook.react.bridge.ReadableMap
import com.zenrorio.updater.stubs.FakeAdbd
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdbTest {
    private val device = Files.createTempDirectory("adbd").toFile()
    private val adbd = FakeAdbd(device, accept = true, model = "TV1").start()
    private val js = Js()

    @After
    fun stop() = adbd.stop()

    @Test
    fun installPushesTheApkAndPmInstallsIt() {
        // The APK sits beside the device directory, in a folder named after this adbd's port, so
        // it starts outside the device's own tree.
        val apk = makeApk(File(device.parentFile, "upd-${adbd.port}/app.apk"))
        val result = js.call("AdbInstaller.install 127.0.0.1 ${apk.path} ${adbd.port} false")
        assertEquals("Success", result.value)
        // The installed copy under the device directory must match the local file byte for byte.
        assertArrayEquals(apk.readBytes(), adbd.deviceFile("/data/app/app.apk").readBytes())
        // the pushed copy is removed after the install
        assertTrue(!adbd.deviceFile("/data/local/tmp/app.apk").exists())
    }

    @Test
    fun aPushedFileThatIsNoApkComesBackAsPmsFailure() {
        val notApk = File(device.parentFile, "upd-${adbd.port}/notes.apk").apply { parentFile.mkdirs(); writeText("plain text") }
        val result = js.call("AdbInstaller.install 127.0.0.1 ${notApk.path} ${adbd.port} true")
        assertTrue(result.value.toString(), result.value.toString().startsWith("Failure [INSTALL_PARSE_FAILED_NOT_APK"))
    }

    @Test
    fun queryDeviceInfoReadsModelAndStorage() {
        val info = js.call("AdbInstaller.queryDeviceInfo 127.0.0.1 ${adbd.port}").value as ReadableMap
        assertEquals("TV1", info.getString("model"))
        assertEquals("Stand-in", info.getString("manufacturer"))
        assertEquals("9", info.getString("androidVersion"))
        // Total space is expected in whole 512-byte blocks, rounded down: a 10,000,000-byte disk
        // gives 9,999,872. Bridge numbers arrive as doubles, hence the conversion.
        assertEquals((device.totalSpace / 512 * 512).toDouble(), info.getDouble("internalTotal"), 0.0)
        assertTrue(info.getDouble("externalFree") > 0)
        assertTrue(info.getBoolean("externalMounted"))
    }

    @Test
    fun getAuthPubKeyIsTheKeyTheDeviceStoredOnAccepting() {
        // A shell call first, so the device accepts this app's key and writes it to its key file.
        js.call("NativeUpdater.shellCommand 127.0.0.1 ${adbd.port} \"echo hi\"")
        val key = js.call("AdbInstaller.getAuthPubKey").value as String
        // The stored line begins with the base64 key and a space, so this ties the module's key to
        // what the device kept.
        assertTrue(adbd.keyFile.readText().startsWith("$key "))
    }

    @Test
    fun shellCommandReturnsTheOutput() {
        val out = js.call("NativeUpdater.shellCommand 127.0.0.1 ${adbd.port} \"getprop ro.product.model; echo 'a;b'\"")
        assertEquals("TV1\na;b\n", out.value)
    }

    @Test
    fun unacceptedKeyAndClosedPortGiveTheirMessages() {
        val refusing = FakeAdbd(Files.createTempDirectory("adbd").toFile(), accept = false).start()
        try {
            val pending = js.call("AdbInstaller.queryDeviceInfo 127.0.0.1 ${refusing.port}")
            assertEquals("ADB_ERROR", pending.code)
            assertTrue(pending.message!!.startsWith("ADB authorization pending"))
        } finally {
            refusing.stop()
        }
        // Binding port 0 and closing the socket at once gives a port with nothing listening on it.
        val closedPort = ServerSocket(0).use { it.localPort }
        val unreachable = js.call("AdbInstaller.queryDeviceInfo 127.0.0.1 $closedPort")
        assertTrue(unreachable.message!!.startsWith("Could not reach 127.0.0.1:$closedPort."))
    }
}
