/*
 * Exposes ADB operations to React Native JavaScript: installing an APK on a device at ip:port,
 * installing locally, reading device details and returning the app's ADB public key. Each
 * network-bound call is queued on one background thread, builds a fresh AdbClient per request, and
 * settles its Promise once, turning any Throwable into an ADB_ERROR rejection. A device-info read
 * is gated by a probe. When it yields nothing, a second, exception-proof probe picks the
 * user-facing error text. initialize() points AdbAuthKey at a key directory under the app's
 * private files dir.
 */
package com.zenrorio.updater

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Bridge module that installs APKs over ADB and reads device info from an ADB endpoint.
 *
 * ADB work runs on a single background executor; every method resolves/rejects a Promise.
 */
class AdbInstallerModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * JavaScript looks the module up by this name, so renaming it breaks every JS caller.
     */
    override fun getName(): String = "AdbInstaller"

    /**
     * A single thread makes ADB requests run one at a time in submission order, so an install and
     * a device query never overlap and queued calls wait behind a slow one.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    override fun initialize() {
        super.initialize()
        AdbAuthKey.keyDir = File(reactApplicationContext.filesDir, "adb_keys")
    }

    /** React Native drops this instance on a reload: its idle thread goes with it. */
    override fun invalidate() {
        executor.shutdown()
        super.invalidate()
    }

    @ReactMethod
    fun install(ip: String, apkPath: String, port: Int, external: Boolean, promise: Promise) {
        executor.execute {
            try {
                val client = AdbClient(ip, port)
                val message = client.pushAndInstall(apkPath, external)
                promise.resolve(message)
            } catch (t: Throwable) {
                // A null exception message falls back to a fixed text, so JS always receives a
                // non-null reason.
                promise.reject("ADB_ERROR", t.message ?: "Unknown ADB error")
            }
        }
    }

    @ReactMethod
    fun queryDeviceInfo(ip: String, port: Int, promise: Promise) {
        executor.execute {
            try {
                val client = AdbClient(ip, port)
                val info: AdbDeviceInfo? = queryInfo(client)
                if (info != null) {
                    val map: WritableMap = Arguments.createMap().apply {
                        putString("model", info.model)
                        putString("manufacturer", info.manufacturer)
                        putString("androidVersion", info.androidVersion)
                        // Byte counts go out as doubles because bridge maps have no long type;
                        // doubles stay exact up to 2^53, far beyond any storage size.
                        putDouble("internalFree", info.internalFree.toDouble())
                        putDouble("internalTotal", info.internalTotal.toDouble())
                        putDouble("externalFree", info.externalFree.toDouble())
                        putDouble("externalTotal", info.externalTotal.toDouble())
                        putBoolean("externalMounted", info.externalMounted)
                    }
                    promise.resolve(map)
                    // Leaves the lambda so the fallback probe and the rejection below never run
                    // after a resolve.
                    return@execute
                }
                // Info was unavailable, so probe again, with exceptions folded into UNREACHABLE,
                // only to choose an explanatory rejection message.
                val probe = probeForTest(client)
                // The when must cover every AdbProbe subtype, so adding one stops this compiling
                // until it gets a message.
                val message = when (probe) {
                    is AdbProbe.OK ->
                        "Device is authorized, but device info could still not be read. Retry, or check free space on the TV."
                    is AdbProbe.NO_CNXN -> buildAuthPendingMessage(ip, port)
                    is AdbProbe.CANCELED -> "Device query was cancelled."
                    is AdbProbe.UNREACHABLE ->
                        "Could not reach $ip:$port. Check the TV is powered on, on the same Wi-Fi, and wireless debugging is enabled."
                }
                promise.reject("ADB_ERROR", message)
            } catch (t: Throwable) {
                promise.reject("ADB_ERROR", t.message ?: "Unknown ADB error")
            }
        }
    }

    /**
     * Reads device info only if a probe shows the client is authorized; returns null otherwise.
     */
    private fun queryInfo(client: AdbClient): AdbDeviceInfo? {
        // An exception thrown by this probe is not caught here, so it skips the fallback and lands
        // in queryDeviceInfo's outer catch.
        return if (client.probeForTest(1500) is AdbProbe.OK) client.queryDeviceInfo() else null
    }

    /**
     * Used only for NO_CNXN. The ip and port are embedded in the suggested connect command.
     */
    private fun buildAuthPendingMessage(ip: String, port: Int): String {
        return "ADB authorization pending — this app sent its key, but the “Allow debugging?” prompt is not confirming on that TV. Try these in order:\n\n" +
            "1. On the TV/stick: Settings → Developer options → switch ADB debugging OFF and back ON, then tap Retry here.\n" +
            "2. Still no prompt (common on older Android 10 sticks): connect a USB cable to a computer with ADB, run “adb connect $ip:$port”, accept the prompt on the computer terminal, and tap Retry here afterwards.\n" +
            "3. Advanced: share the app's public key (keys from 'Show app key' in Settings) alongside any existing USB-authorized device on this stick."
    }

    /**
     * Returns the app's ADB public key as base64.
     */
    @ReactMethod
    fun getAuthPubKey(promise: Promise) {
        try {
            // Runs on the calling thread rather than the executor, so it never waits behind queued
            // ADB work.
            promise.resolve(AdbAuthKey.publicKeyBase64())
        } catch (t: Throwable) {
            promise.reject("ADB_KEY_ERROR", t.message ?: "Unknown key error")
        }
    }

    // Probes the endpoint; any failure counts as unreachable.
    private fun probeForTest(client: AdbClient): AdbProbe {
        return try {
            client.probeForTest(1500)
        } catch (_: Throwable) {
            AdbProbe.UNREACHABLE
        }
    }

    @ReactMethod
    fun installLocal(apkPath: String, promise: Promise) {
        executor.execute {
            try {
                // Shares the queue with install(), so a local install waits for earlier ADB
                // requests.
                val message = installLocalViaAdb(apkPath)
                promise.resolve(message)
            } catch (t: Throwable) {
                promise.reject("ADB_ERROR", t.message ?: "Unknown ADB error")
            }
        }
    }
}
