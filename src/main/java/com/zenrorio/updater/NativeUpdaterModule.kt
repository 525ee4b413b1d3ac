package com.zenrorio.updater

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

// React Native module: installed-app queries, settings, notifications, APK download /
// verify / install, and ADB access to the local device.
class NativeUpdaterModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  private val executor = Executors.newFixedThreadPool(2)
  private val cancelledDownloads = ConcurrentHashMap.newKeySet<String>()
  private val pausedDownloads = ConcurrentHashMap.newKeySet<String>()
  private val prefs =
    reactContext.getSharedPreferences("updater_settings", Context.MODE_PRIVATE)

  // Files at least this large are downloaded in parallel Range segments.
  private val PARALLEL_MIN_BYTES = 2L * 1024 * 1024
  private val PARALLEL_SEGMENTS = 4

  override fun getName() = "NativeUpdater"

  override fun initialize() {
    super.initialize()
    AdbAuthKey.keyDir = File(reactApplicationContext.filesDir, "adb_keys")
  }

  // React Native drops this instance on a reload: its idle threads go with it.
  override fun invalidate() {
    executor.shutdown()
    super.invalidate()
  }

  private fun emitEvent(name: String, data: WritableMap) {
    reactApplicationContext.runOnUiQueueThread {
      reactApplicationContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(name, data)
    }
  }

  @ReactMethod
  fun getInstalledVersionCode(packageName: String, promise: Promise) {
    try {
      val pi = reactApplicationContext.packageManager.getPackageInfo(packageName, 0)
      promise.resolve(PackageInfoCompat.getLongVersionCode(pi).toDouble())
    } catch (e: Exception) {
      promise.resolve(-1.0)
    }
  }

  @ReactMethod
  fun getInstalledVersionName(packageName: String, promise: Promise) {
    try {
      val pi = reactApplicationContext.packageManager.getPackageInfo(packageName, 0)
      promise.resolve(pi.versionName)
    } catch (e: Exception) {
      promise.resolve(null)
    }
  }

  // All installed apps as [{ package, label }].
  @ReactMethod
  fun getInstalledApps(promise: Promise) {
    try {
      val pm = reactApplicationContext.packageManager
      val apps = pm.getInstalledApplications(0)
      val arr = Arguments.createArray()
      for (app in apps) {
        val item = Arguments.createMap()
        item.putString("package", app.packageName)
        try {
          item.putString("label", pm.getApplicationLabel(app)?.toString() ?: "")
        } catch (e: Exception) {
          item.putString("label", "")
        }
        arr.pushMap(item)
      }
      promise.resolve(arr)
    } catch (e: Exception) {
      promise.reject("GET_INSTALLED_APPS_FAILED", e.message)
    }
  }

  // Update channel; defaults to "stable".
  @ReactMethod
  fun getChannel(promise: Promise) {
    promise.resolve(prefs.getString("channel", "stable"))
  }

  /**
   * Bounded, filtered dump of this app's own logcat (own PID). Keeps lines from known tags
   * ("ReactNativeJS", "ReactNative", "AndroidRuntime", "NativeUpdater", "Adb", "Network")
   * and any line with an error signature (FATAL, Exception, " E/tag(pid):"). Only the last
   * `limit` (clamped to 50..3000) matching lines are returned.
   */
  @ReactMethod
  fun readOwnLogcat(limit: Double, promise: Promise) {
    try {
      val want = limit.toInt().coerceIn(50, 3000)
      val proc =
        Runtime.getRuntime().exec(
          arrayOf(
            "logcat",
            "-d",
            "--pid=${android.os.Process.myPid()}",
            "-t",
            want.toString(),
            "-v",
            "threadtime"
          )
        )
      val lines =
        proc.inputStream
          .bufferedReader()
          .readLines()
          .filter { line ->
            (line.contains("ReactNativeJS") || line.contains("ReactNative") ||
              line.contains("AndroidRuntime") || line.contains("NativeUpdater") ||
              line.contains("Adb") || line.contains("Network")) ||
              line.contains("FATAL") || line.contains("Exception") ||
              line.contains(Regex("\\bE/[A-Za-z0-9_.]+\\(\\d+\\):"))
          }
          .takeLast(want)
      promise.resolve(lines.joinToString("\n"))
    } catch (e: Exception) {
      promise.reject("LOGCAT_FAILED", e.message ?: "Cannot read logcat")
    }
  }

  /** Launch another app by package (its launcher activity). */
  @ReactMethod
  fun openApp(packageName: String, promise: Promise) {
    try {
      val intent = reactApplicationContext.packageManager.getLaunchIntentForPackage(packageName)
      if (intent != null) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        reactApplicationContext.startActivity(intent)
        promise.resolve(true)
      } else {
        promise.reject("NOT_INSTALLED", "App not installed: $packageName")
      }
    } catch (e: Exception) {
      promise.reject("OPEN_FAILED", e.message ?: "Cannot open app")
    }
  }

  @ReactMethod
  fun getCustomFeedUrls(promise: Promise) {
    val urls = prefs.getStringSet("custom_feed_urls", emptySet())?.toList() ?: emptyList()
    val array = Arguments.createArray()
    for (url in urls) array.pushString(url)
    promise.resolve(array)
  }

  @ReactMethod
  fun addCustomFeedUrl(url: String) {
    val urls = (prefs.getStringSet("custom_feed_urls", emptySet()) ?: emptySet()).toMutableSet()
    urls.add(url)
    prefs.edit().putStringSet("custom_feed_urls", urls).apply()
  }

  @ReactMethod
  fun removeCustomFeedUrl(url: String) {
    val urls = (prefs.getStringSet("custom_feed_urls", emptySet()) ?: emptySet()).toMutableSet()
    urls.remove(url)
    prefs.edit().putStringSet("custom_feed_urls", urls).apply()
  }

  @ReactMethod
  fun setChannel(channel: String) {
    prefs.edit().putString("channel", channel).apply()
  }

  // Plain system notification that opens the app when tapped.
  @ReactMethod
  fun showNotification(title: String, body: String) {
    val ctx = reactApplicationContext
    val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    ensureNotificationChannel(nm)

    val notification =
      NotificationCompat.Builder(ctx, CHANNEL_ID)
        .setSmallIcon(ctx.applicationInfo.icon)
        .setContentTitle(title)
        .setContentText(body)
        .setContentIntent(DownloadForeground.launcherIntent(ctx))
        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        .setAutoCancel(true)
        .build()

    nm.notify(1001, notification)
  }

  // Ongoing progress notification (0-100; negative => indeterminate).
  @ReactMethod
  fun showProgressNotification(title: String, text: String, progress: Double) {
    val ctx = reactApplicationContext
    val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    ensureNotificationChannel(nm)

    val indeterminate = progress < 0
    val value = if (indeterminate) 0 else progress.coerceIn(0.0, 100.0).toInt()

    val notification =
      NotificationCompat.Builder(ctx, CHANNEL_ID)
        .setSmallIcon(ctx.applicationInfo.icon)
        .setContentTitle(title)
        .setContentText(text)
        .setContentIntent(DownloadForeground.launcherIntent(ctx))
        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        .setProgress(100, value, indeterminate)
        .build()

    nm.notify(PROGRESS_NOTIFICATION_ID, notification)
  }

  @ReactMethod
  fun cancelNotification(id: Int) {
    val nm = reactApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    nm.cancel(id)
  }

  @ReactMethod
  fun requestNotificationPermission(promise: Promise) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      promise.resolve(true)
      return
    }

    val activity = reactApplicationContext.currentActivity
    if (activity == null) {
      promise.resolve(false)
      return
    }

    val granted =
      ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) ==
        PackageManager.PERMISSION_GRANTED
    if (granted) {
      promise.resolve(true)
    } else {
      ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1003)
      promise.resolve(false)
    }
  }

  private fun ensureNotificationChannel(nm: NotificationManager) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      if (nm.getNotificationChannel(CHANNEL_ID) == null) {
        nm.createNotificationChannel(
          NotificationChannel(
            CHANNEL_ID,
            "Updates",
            NotificationManager.IMPORTANCE_DEFAULT
          )
        )
      }
    }
  }

  // Arbitrary bool/int/string prefs.
  @ReactMethod
  fun getBoolPref(key: String, promise: Promise) {
    promise.resolve(prefs.getBoolean(key, false))
  }

  @ReactMethod
  fun setBoolPref(key: String, value: Boolean) {
    prefs.edit().putBoolean(key, value).apply()
  }

  @ReactMethod
  fun getIntPref(key: String, promise: Promise) {
    promise.resolve(prefs.getInt(key, 5555).toDouble()) // 5555 = adb-over-network default
  }

  @ReactMethod
  fun setIntPref(key: String, value: Double) {
    prefs.edit().putInt(key, value.toInt()).apply()
  }

  @ReactMethod
  fun getStringPref(key: String, promise: Promise) {
    promise.resolve(prefs.getString(key, null))
  }

  // System clipboard access.
  @ReactMethod
  fun getClipboard(promise: Promise) {
    try {
      val cm = reactApplicationContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
      val clip = cm.primaryClip
      val text =
        if (clip != null && clip.itemCount > 0) {
          clip.getItemAt(0).coerceToText(reactApplicationContext)?.toString()
        } else {
          null
        }
      promise.resolve(text)
    } catch (e: Exception) {
      promise.resolve(null)
    }
  }

  @ReactMethod
  fun setClipboard(text: String) {
    try {
      val cm = reactApplicationContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
      cm.setPrimaryClip(ClipData.newPlainText(null, text))
    } catch (e: Exception) {}
  }

  @ReactMethod
  fun setStringPref(key: String, value: String) {
    prefs.edit().putString(key, value).apply()
  }

  @Volatile private var cancelTestAdbFlag = false

  @ReactMethod
  fun cancelTestAdb() {
    cancelTestAdbFlag = true
  }

  @ReactMethod
  fun openUrl(url: String) {
    try {
      val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      reactApplicationContext.startActivity(intent)
    } catch (e: Exception) {}
  }

  /**
   * Look for a reachable, authorized adbd on this device: the explicit port on loopback + LAN,
   * then the saved endpoint, then a port scan. Progress goes out as "adbScanLine" /
   * "adbScanProgress" events. On success, persists the endpoint and resolves {ok, host, port,
   * name}; if a port is open but not authorized, reports that explicitly; otherwise {ok: false}.
   */
  @ReactMethod
  fun testLocalAdb(port: Double, promise: Promise) {
    executor.execute {
      cancelTestAdbFlag = false
      try {
        val explicitPort = port.toInt().coerceIn(1, 65535)
        val stored = storedAdbEndpoint()
        val hasExplicitPort = explicitPort != 5555

        emitScanLine("Testing ADB on this device (loopback + local LAN)…")

        emitScanLine("Explicit port provided: $explicitPort")

        // Candidate hosts: loopback, then the LAN address if it differs.
        val hosts = localAdbHosts()

        // Step 1: loopback + LAN at the explicit port (only when it isn't the default 5555).
        val step1 = if (hasExplicitPort) {
          hosts.map { it to explicitPort }
        } else {
          emptyList()
        }

        val cancelled = { cancelTestAdbFlag }

        var deniedPort: Int? = null
        for ((host, hostPort) in step1) {
          checkCanceledTest()
          emitScanLine("Checking $host:$hostPort…")
          when (val probe = AdbClient(host, hostPort).probeForTest(isCancelled = cancelled)) {
            is AdbProbe.OK -> {
              emitScanLine("OK — adbd online on $host:$hostPort${probe.deviceName?.let { " ($it)" } ?: ""}")
              onTestFound(Pair(host, hostPort), probe.deviceName, promise)
              return@execute
            }
            is AdbProbe.NO_CNXN -> {
              emitScanLine("→ $host:$hostPort open, but adbd not authorized (accept the 'Allow debugging?' prompt / pair first).")
              if (deniedPort == null) deniedPort = hostPort
            }
            AdbProbe.CANCELED -> throw CancellationException("CANCELED")
            AdbProbe.UNREACHABLE -> {
              emitScanLine("→ $host:$hostPort not reachable")
            }
          }
        }

        // Step 2: the saved endpoint.
        if (stored != null) {
          checkCanceledTest()
          emitScanLine("Trying saved endpoint ${stored.first}:${stored.second}…")
          when (val probe = AdbClient(stored.first, stored.second).probeForTest(isCancelled = cancelled)) {
            is AdbProbe.OK -> {
              emitScanLine("OK — adbd online on ${stored.first}:${stored.second}${probe.deviceName?.let { " ($it)" } ?: ""}")
              onTestFound(stored, probe.deviceName, promise)
              return@execute
            }
            is AdbProbe.NO_CNXN -> {
              emitScanLine("→ ${stored.first}:${stored.second} open but adbd not authorized.")
              if (deniedPort == null) deniedPort = stored.second
            }
            AdbProbe.CANCELED -> throw CancellationException("CANCELED")
            AdbProbe.UNREACHABLE -> {
              emitScanLine("→ ${stored.first}:${stored.second} not reachable")
            }
          }
        }

        // Step 3: Full port scan on loopback + LAN.
        checkCanceledTest()
        emitScanLine("Scanning for adbd across localhost + LAN ports…")
        val scanResults = scanLocalAdb(
          explicitPort,
          onProgress = { text: String, progress: Int? ->
            emitEvent("adbScanProgress", Arguments.createMap().apply {
              putString("text", text)
              if (progress != null) putDouble("progress", progress.toDouble())
            })
            emitScanLine(text)
          },
          isCancelled = cancelled)
        checkCanceledTest()

        // Probe each found open port with a fresh CNXN; take the first that answers.
        val found = scanResults.firstOrNull { (h, p) ->
          AdbClient(h, p).probeForTest() is AdbProbe.OK
        }

        if (found != null) {
          val deviceName = AdbClient(found.first, found.second).resolveDeviceName()
          emitScanLine("OK — found adbd on ${found.first}:${found.second}${deviceName?.let { " ($it)" } ?: ""}")
          onTestFound(found, deviceName, promise)
          return@execute
        }

        // Nothing found. Report an unauthorized port, if any; otherwise report failure.
        val denied = deniedPort
        if (denied != null) {
          emitScanLine("No authorized adbd found. Port $denied is open but not authorized.")
          promise.resolve(Arguments.createMap().apply {
            putBoolean("ok", false)
            putBoolean("portOpen", true)
            putBoolean("unauthorized", true)
            putInt("port", denied)
            putString(
              "message",
              "ADB port $denied is open, but this app is not authorized to connect. " +
                "On the TV: accept the 'Allow debugging?' prompt (or disable/re-enable " +
                "Wireless Debugging to get a fresh pairing, then enter the new port).",
            )
          })
          return@execute
        }

        emitScanLine("No adbd found. Enable Wireless Debugging on the TV and enter the port it shows.")
        promise.resolve(Arguments.createMap().apply {
          putBoolean("ok", false)
        })
      } catch (e: CancellationException) {
        emitScanLine("Test canceled by user.")
        promise.reject("CANCELED", "Test canceled")
      } catch (e: Exception) {
        promise.reject("ADB_TEST_FAILED", e.message ?: "unknown error")
      }
    }
  }

  private fun checkCanceledTest() {
    if (cancelTestAdbFlag) throw CancellationException("CANCELED")
  }

  private fun onTestFound(ep: Pair<String, Int>, deviceName: String?, promise: Promise) {
    storeAdbEndpoint(ep)
    emitScanLine("Saved ${ep.first}:${ep.second} as the ADB endpoint.")
    val map = Arguments.createMap().apply {
      putBoolean("ok", true)
      putString("host", ep.first)
      putInt("port", ep.second)
      deviceName?.let { putString("name", it) }
    }
    promise.resolve(map)
  }

  /** Emit a single line of text for the scrolling output area (in addition to progress). */
  private fun emitScanLine(text: String) {
    emitEvent("adbScanLine", Arguments.createMap().apply {
      putString("line", text)
    })
  }

  private fun storedAdbEndpoint(): Pair<String, Int>? {
    val host = prefs.getString("adbHost", null) ?: return null
    val port = prefs.getInt("adbPort", -1)
    if (port !in 1..65535) return null
    return Pair(host, port)
  }

  private fun storeAdbEndpoint(ep: Pair<String, Int>) {
    prefs.edit()
      .putString("adbHost", ep.first)
      .putInt("adbPort", ep.second)
      .apply()
    lastAdbEndpoint = ep
  }

  /** Run a one-shot (non-interactive) shell command over ADB at ip:port and return its output. */
  @ReactMethod
  fun shellCommand(ip: String, port: Double, command: String, promise: Promise) {
    val portInt = port.toInt().coerceIn(1, 65535)
    executor.execute {
      try {
        val out = AdbClient(ip, portInt).shellCommand(command)
        promise.resolve(out.ifBlank { "(no output)" })
      } catch (t: Throwable) {
        promise.reject("ADB_SHELL_ERROR", t.message ?: "Unknown shell error")
      }
    }
  }

  // Download the APK to app cache, verify its sha256, then hand it to the system package
  // installer.
  @ReactMethod
  fun downloadAndInstall(
    url: String,
    fileName: String,
    sha256: String,
    resume: Boolean,
    title: String?,
    promise: Promise,
  ) {
    downloadAndVerify(url, fileName, sha256, resume, title, promise) { apk ->
      emitEvent("installing", Arguments.createMap())
      install(apk, promise)
    }
  }

  // Download + sha256-verify only, never install.
  @ReactMethod
  fun downloadOnly(
    url: String,
    fileName: String,
    sha256: String,
    resume: Boolean,
    title: String?,
    promise: Promise,
  ) {
    downloadAndVerify(url, fileName, sha256, resume, title, promise) { _ -> promise.resolve(null) }
  }

  // Install an already-downloaded APK without touching the network; a hash mismatch deletes it.
  @ReactMethod
  fun installCached(fileName: String, sha256: String, promise: Promise) {
    executor.execute {
      val apk =
        try {
          cachedFile(fileName)
        } catch (e: Exception) {
          promise.reject("INVALID_FILE_NAME", e.message ?: "Invalid file name")
          return@execute
        }
      if (!apk.isFile || apk.length() <= 0L) {
        promise.reject("NO_FILE", "Downloaded APK not found — re-download it first")
        return@execute
      }

      if (sha256.isNotBlank()) {
        val actual = sha256Of(apk)
        val expected = sha256.lowercase()
        if (actual != expected) {
          promise.reject("SHA256_MISMATCH", shaMismatchMessage(apk, sha256.lowercase()))
          apk.delete()
          return@execute
        }
      }

      DownloadForeground.start(reactApplicationContext, fileName)
      emitEvent("installing", Arguments.createMap())
      DownloadForeground.stop(reactApplicationContext, fileName)
      install(apk, promise)
    }
  }

  private fun downloadAndVerify(
    url: String,
    fileName: String,
    sha256: String,
    resume: Boolean,
    title: String?,
    promise: Promise,
    onVerified: (File) -> Unit,
  ) {
    if (url.isBlank()) {
      promise.reject("NO_URL", "No download URL provided")
      return
    }

    executor.execute {
      cancelledDownloads.remove(fileName)
      pausedDownloads.remove(fileName)
      DownloadForeground.start(reactApplicationContext, fileName)
      try {
        emitEvent("downloadStart", Arguments.createMap().apply { putString("fileName", fileName) })
        val dir = downloadsDir()
        val apk = cachedFile(fileName)
        val expected = sha256.lowercase()
        val verify = sha256.isNotBlank()
        var refetched = false
        while (true) {
          if (!cacheHit(apk)) {
            // Cache miss: evict older versions of this artifact before the fetch.
            pruneDownloads(apk)
            // A refetch after a hash mismatch never resumes; it starts from byte zero.
            download(url, fileName, if (refetched) false else resume, title)
          }
          emitEvent("downloadComplete", Arguments.createMap().apply { putString("fileName", fileName) })
          if (!verify || sha256Of(apk) == expected) break

          // First mismatch: discard the file and every partial and fetch once more from scratch.
          // A second mismatch is reported.
          if (refetched) {
            DownloadForeground.stop(reactApplicationContext, fileName)
            promise.reject("SHA256_MISMATCH", shaMismatchMessage(apk, expected))
            apk.delete()
            return@execute
          }
          refetched = true
          apk.delete()
          File(dir, "$fileName.part").delete()
          cleanupSegmentFiles(fileName)
        }

        DownloadForeground.stop(reactApplicationContext, fileName)
        onVerified(apk)
      } catch (e: Exception) {
        DownloadForeground.stop(reactApplicationContext, fileName)
        if (pausedDownloads.contains(fileName)) promise.reject("PAUSED", "Download paused")
        else if (cancelledDownloads.remove(fileName)) promise.reject("CANCELED", "Download canceled")
        else promise.reject("DOWNLOAD_FAILED", e.message)
      }
    }
  }

  // Cancel is terminal. Pause is resumable, and a later start for the same file removes it.
  @ReactMethod
  fun cancelDownload(fileName: String) {
    pausedDownloads.remove(fileName)
    cancelledDownloads.add(fileName)
  }

  @ReactMethod
  fun pauseDownload(fileName: String) {
    cancelledDownloads.remove(fileName)
    pausedDownloads.add(fileName)
  }

  @ReactMethod
  fun deleteCachedFile(fileName: String) {
    try {
      val apk = cachedFile(fileName)
      if (apk.isFile) apk.delete()
      val partFile = File(downloadsDir(), "$fileName.part")
      if (partFile.isFile) partFile.delete()
      cleanupSegmentFiles(fileName)
    } catch (e: Exception) {
    }
  }

  @ReactMethod
  fun getDownloadStorageInfo(promise: Promise) {
    try {
      val files = downloadsDir().listFiles().orEmpty()
        .filter { it.isFile }
        .sortedWith(FileNameComparator())
      val result = Arguments.createArray()
      for (file in files) {
        val partial = isPartialFile(file.name)
        result.pushMap(Arguments.createMap().apply {
          putString("fileName", file.name)
          putDouble("size", file.length().toDouble())
          putBoolean("partial", partial)
        })
      }
      promise.resolve(result)
    } catch (e: Exception) {
      promise.reject("STORAGE_INFO_FAILED", e.message ?: "Cannot read storage info")
    }
  }

  @ReactMethod
  fun clearDownloadCache(promise: Promise) {
    try {
      val completed = downloadsDir().listFiles().orEmpty()
        .filter { it.isFile && !isPartialFile(it.name) }
      var freed = 0L
      for (file in completed) {
        freed += file.length()
        file.delete()
      }
      promise.resolve(freed.toDouble())
    } catch (e: Exception) {
      promise.reject("CLEAR_CACHE_FAILED", e.message ?: "Cannot clear cache")
    }
  }

  @ReactMethod
  fun clearPartialDownloads(promise: Promise) {
    try {
      val partials = downloadsDir().listFiles().orEmpty()
        .filter { it.isFile && isPartialFile(it.name) }
      var freed = 0L
      for (file in partials) {
        // Keep partials of downloads currently marked as canceled or paused.
        val baseName = partialBaseName(file.name) ?: continue
        if (cancelledDownloads.contains(baseName) || pausedDownloads.contains(baseName)) {
          continue
        }
        freed += file.length()
        file.delete()
      }
      promise.resolve(freed.toDouble())
    } catch (e: Exception) {
      promise.reject("CLEAR_PARTIALS_FAILED", e.message ?: "Cannot clear partial downloads")
    }
  }

  private fun isPartialFile(name: String): Boolean =
    name.endsWith(".part") || name.contains(".part.")

  private fun partialBaseName(name: String): String? =
    when {
      name.endsWith(".part") -> name.removeSuffix(".part")
      name.contains(".part.") -> name.substringBefore(".part.")
      else -> null
    }

  // Absolute path of `fileName` in the download cache if it exists and is non-empty, else null.
  // Nothing is downloaded and the sha256 is not checked here.
  @ReactMethod
  fun getCachedFilePath(fileName: String, promise: Promise) {
    try {
      val apk = cachedFile(fileName)
      promise.resolve(if (apk.isFile && apk.length() > 0L) apk.absolutePath else null)
    } catch (e: Exception) {
      promise.resolve(null)
    }
  }

  // Download + verify, then install silently via adb on this device (using the saved endpoint
  // if any). Resolves with the trimmed install output; fails unless it contains "Success".
  @ReactMethod
  fun autoUpdate(
    url: String,
    fileName: String,
    sha256: String,
    port: Double,
    resume: Boolean,
    title: String?,
    promise: Promise,
  ) {
    if (url.isBlank()) {
      promise.reject("NO_URL", "No download URL provided")
      return
    }
    val portInt = port.toInt().coerceIn(1, 65535)
    executor.execute {
      cancelledDownloads.remove(fileName)
      pausedDownloads.remove(fileName)
      DownloadForeground.start(reactApplicationContext, fileName)
      try {
        emitEvent("downloadStart", Arguments.createMap().apply { putString("fileName", fileName) })
        val apk = cachedFile(fileName)
        if (!cacheHit(apk)) {
          pruneDownloads(apk)
          download(url, fileName, resume, title)
        }
        emitEvent("downloadComplete", Arguments.createMap().apply { putString("fileName", fileName) })

        if (sha256.isNotBlank()) {
          val actual = sha256Of(apk)
          if (actual != sha256.lowercase()) {
            DownloadForeground.stop(reactApplicationContext, fileName)
            promise.reject("SHA256_MISMATCH", shaMismatchMessage(apk, sha256.lowercase()))
            apk.delete()
            return@execute
          }
        }

        DownloadForeground.stop(reactApplicationContext, fileName)
        emitEvent("installing", Arguments.createMap())
        val stored = storedAdbEndpoint()
        val output =
          installLocalViaAdb(apk.absolutePath, portInt, stored?.first, stored?.second) { text: String, pct: Int? ->
            emitEvent("adbScanProgress", Arguments.createMap().apply {
              putString("text", text); if (pct != null) putDouble("progress", pct.toDouble())
            })
          }
        if (!output.contains("Success")) throw RuntimeException("ADB install failed: $output")
        lastAdbEndpoint?.let { storeAdbEndpoint(it) }
        apk.delete()
        promise.resolve(output.trim())
      } catch (e: Exception) {
        DownloadForeground.stop(reactApplicationContext, fileName)
        if (pausedDownloads.contains(fileName)) promise.reject("PAUSED", "Download paused")
        else if (cancelledDownloads.remove(fileName)) promise.reject("CANCELED", "Download canceled")
        else promise.reject("AUTO_UPDATE_FAILED", e.message ?: "Unknown error")
      }
    }
  }

  // Cached downloads live in the app's cache dir so the OS can reclaim space if needed.
  private fun downloadsDir(): File =
    File(reactApplicationContext.cacheDir, "downloads").apply { mkdirs() }

  // `fileName` inside the download cache; names that resolve anywhere else are rejected.
  private fun cachedFile(fileName: String): File {
    val dir = downloadsDir()
    val file = File(dir, fileName)
    if (file.canonicalFile.parentFile != dir.canonicalFile) {
      throw IllegalArgumentException("Invalid file name: $fileName")
    }
    return file
  }

  // A cached APK is reused as-is if it exists and is non-empty; callers verify the sha256.
  private fun cacheHit(apk: File): Boolean = apk.isFile && apk.length() > 0L

  // Delete other versions of the same artifact (files sharing the name stem before the last
  // '-'), keeping `keep` itself and its `.part` / `.part.N` partials.
  private fun pruneDownloads(keep: File) {
    val stem = keep.name.substringBeforeLast('-')
    if (stem.isBlank()) return

    try {
      (downloadsDir().listFiles() ?: return).forEach { f ->
        if (f.isFile &&
          f.name.startsWith("$stem-") &&
          f.name != keep.name &&
          f.name != "${keep.name}.part" &&
          !f.name.startsWith("${keep.name}.part.")
        ) {
          f.delete()
        }
      }
    } catch (e: Exception) {
      // Best effort only: a failed prune must never abort the download it was called from.
    }
  }

  private fun progressBytes(downloaded: Long, total: Long): String {
    val safeTotal = if (total > 0) total else downloaded
    return String.format(
      Locale.US,
      "%.1f / %.1f MB",
      downloaded / 1048576.0,
      safeTotal / 1048576.0,
    )
  }

  // Progress counters shared across download threads.
  private class DownloadProgressState {
    val downloaded = java.util.concurrent.atomic.AtomicLong()
    val lastEmitMs = java.util.concurrent.atomic.AtomicLong(0)
  }

  // Thrown when a segment request isn't answered with 206 — callers fall back to a single
  // linear stream.
  private class ParallelUnsupportedException : RuntimeException(
    "Server does not support Range requests",
  )
  private class PausedException : RuntimeException("Download paused")

  // Fetch the file to the cache. An existing `.part` is resumed linearly; otherwise files of
  // at least PARALLEL_MIN_BYTES are fetched in parallel Range segments, falling back to a
  // single stream when the server can't serve ranges.
  private fun download(url: String, fileName: String, resume: Boolean, title: String? = null): File {
    if (cancelledDownloads.contains(fileName)) throw CancellationException("Download canceled")
    val existingPart = File(downloadsDir(), "$fileName.part")
    if (existingPart.isFile && existingPart.length() > 0L) {
      return downloadSingle(url, fileName, resume, title)
    }

    val total = probeDownloadLength(url)
    if (total >= PARALLEL_MIN_BYTES) {
      // One segment per PARALLEL_MIN_BYTES, capped at PARALLEL_SEGMENTS.
      val n = (total / PARALLEL_MIN_BYTES).toInt().coerceIn(1, PARALLEL_SEGMENTS)
      try {
        return downloadParallel(url, fileName, total, n, title)
      } catch (e: ParallelUnsupportedException) {
        cleanupSegmentFiles(fileName)
      }
    }
    return downloadSingle(url, fileName, resume, title)
  }

  // Total size via a 1-byte Range request: taken from Content-Range (or the body length when
  // that header is missing); 0 when the server doesn't answer 206 or the request fails.
  private fun probeDownloadLength(url: String): Long {
    return try {
      val request =
        Request.Builder()
          .url(url)
          .header("Range", "bytes=0-0")
          // see downloadSingle: no transparent gzip on ranged requests.
          .header("Accept-Encoding", "identity")
          .build()
      val client =
        OkHttpClient.Builder()
          .connectTimeout(15, TimeUnit.SECONDS)
          .readTimeout(30, TimeUnit.SECONDS)
          .build()
      client.newCall(request).execute().use { response ->
        if (response.code != 206) return@use 0L
        val rangeHeader = response.header("Content-Range")
        if (rangeHeader != null) {
          val slash = rangeHeader.lastIndexOf('/')
          if (slash >= 0)
            rangeHeader.substring(slash + 1).trim().toLongOrNull() ?: 0L
          else 0L
        } else {
          response.body?.contentLength() ?: 0L
        }
      }
    } catch (e: Exception) {
      0L
    }
  }

  // Segment math: every byte is assigned to exactly one segment.
  private fun segmentStart(segSize: Long, total: Long, index: Int): Long =
    minOf(index.toLong() * segSize, total)

  private fun segmentEnd(segSize: Long, total: Long, index: Int): Long =
    minOf(segmentStart(segSize, total, index) + segSize, total)

  private fun downloadSegment(
    url: String,
    fileName: String,
    segStart: Long,
    segEnd: Long,
    segIndex: Int,
    total: Long,
    title: String?,
    state: DownloadProgressState,
  ) {
    val segFile = File(downloadsDir(), "$fileName.part.$segIndex")
    val segLen = segEnd - segStart
    // Resume: bytes already on disk count up to this segment's length; the range request
    // starts past them and the file is appended to.
    val resumedBytes = if (segFile.isFile) minOf(segFile.length(), segLen) else 0L
    if (resumedBytes >= segLen) return // this segment is already complete
    val request =
      Request.Builder()
        .url(url)
        .header("Range", "bytes=${segStart + resumedBytes}-${segEnd - 1}")
        // see downloadSingle: no transparent gzip on ranged requests.
        .header("Accept-Encoding", "identity")
        .build()
    val client =
      OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        // Per-read socket idle timeout: a stalled connection cannot wedge a segment forever.
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    client.newCall(request).execute().use { response ->
      // A 200 here means the server ignored Range (full body) — split mode isn't viable.
      if (response.code != 206) throw ParallelUnsupportedException()
      val body = response.body ?: throw RuntimeException("Empty segment body")

      BufferedOutputStream(FileOutputStream(segFile, resumedBytes > 0L), 256 * 1024).use { out ->
        body.byteStream().use { input ->
          val buffer = ByteArray(256 * 1024)
          while (true) {
            // Cancel stays terminal; pause only gets out of the transfer's way and keeps partials.
            if (cancelledDownloads.contains(fileName)) throw CancellationException("Download canceled")
            if (pausedDownloads.contains(fileName)) throw PausedException()
            val read = input.read(buffer)
            if (read < 0) break
            out.write(buffer, 0, read)
            state.downloaded.addAndGet(read.toLong())
            maybeEmitProgress(state, fileName, total, state.downloaded.get(), title)
          }
        }
      }
    }
  }

  // Parallel path: each segment downloads into its own `.part.N` file on its own thread; once
  // all are done they are joined in order into `.part`, which is renamed to the final name.
  private fun downloadParallel(
    url: String,
    fileName: String,
    total: Long,
    segments: Int,
    title: String?,
  ): File {
    val state = DownloadProgressState()
    val segSize = (total + segments - 1) / segments
    state.downloaded.set(
      (0 until segments).sumOf { i ->
        val f = File(downloadsDir(), "$fileName.part.$i")
        if (f.isFile && f.length() > 0L)
          minOf(f.length(), segmentEnd(segSize, total, i) - segmentStart(segSize, total, i))
        else 0L
      },
    )
    val pool = Executors.newFixedThreadPool(segments)
    val futures =
      (0 until segments).map { i ->
        pool.submit(
          Callable {
            downloadSegment(url, fileName, segmentStart(segSize, total, i), segmentEnd(segSize, total, i), i, total, title, state)
          },
        )
      }
    try {
      for (f in futures) f.get()
    } catch (e: Exception) {
      val cause = (e as? java.util.concurrent.ExecutionException)?.cause ?: e
      // cancel(true): interrupt still-running siblings instead of letting them drain.
      for (f in futures) f.cancel(true)
      when {
        cause is ParallelUnsupportedException -> {
          cleanupSegmentFiles(fileName)
          throw cause
        }
        // Pause and cancel keep the segment files.
        cause is PausedException -> throw cause
        cause is CancellationException -> throw cause
        cancelledDownloads.contains(fileName) -> {
          cleanupSegmentFiles(fileName)
          throw CancellationException("Download canceled")
        }
        else -> throw cause
      }
    } finally {
      pool.shutdownNow()
    }
    // Ordered join into `.part`, then the segments are removed and the result renamed.
    val part = File(downloadsDir(), "$fileName.part")
    try {
      BufferedOutputStream(part.outputStream(), 256 * 1024).use { out ->
        val buf = ByteArray(256 * 1024)
        for (i in 0 until segments) {
          val segFile = File(downloadsDir(), "$fileName.part.$i")
          if (!segFile.isFile || segFile.length() == 0L) throw RuntimeException("Missing segment $i")
          FileInputStream(segFile).use { input ->
            while (true) {
              if (cancelledDownloads.contains(fileName)) throw CancellationException("Download canceled")
              if (pausedDownloads.contains(fileName)) throw PausedException()
              val n = input.read(buf)
              if (n < 0) break
              out.write(buf, 0, n)
            }
          }
        }
      }
    } catch (e: Exception) {
      // Keep the segment files for another resume; discard only this incomplete join.
      part.delete()
      throw e
    }
    for (i in 0 until segments) File(downloadsDir(), "$fileName.part.$i").delete()
    val apk = File(downloadsDir(), fileName)
    apk.delete()
    if (!part.renameTo(apk)) throw RuntimeException("Could not finalize download")
    return apk
  }

  // Delete the `<fileName>.part.N` segment files.
  private fun cleanupSegmentFiles(fileName: String) {
    try {
      (downloadsDir().listFiles() ?: return).forEach { f ->
        if (f.isFile && f.name.startsWith("$fileName.part.")) f.delete()
      }
    } catch (e: Exception) {
      // Best effort, same rationale as pruneDownloads.
    }
  }

  // Progress throttle shared by both paths: at most one event per 100ms (plus the final one),
  // and only one thread wins each slot.
  private fun maybeEmitProgress(
    state: DownloadProgressState,
    fileName: String,
    total: Long,
    downloaded: Long,
    title: String?,
  ) {
    val now = SystemClock.elapsedRealtime()
    val finished = total > 0 && downloaded >= total
    val last = state.lastEmitMs.get()
    if (now - last >= 100 || finished) {
      if (state.lastEmitMs.compareAndSet(last, now)) {
        val safeDownloaded = if (total > 0) minOf(downloaded, total) else downloaded
        val labeledProgress =
          if (total > 0) {
            minOf(100.0, safeDownloaded.toDouble() / total.toDouble() * 100.0)
          } else {
            -1.0
          }
        emitEvent(
          "downloadProgress",
          Arguments.createMap().apply {
            putString("fileName", fileName)
            putDouble("downloaded", safeDownloaded.toDouble())
            if (total > 0) {
              putDouble("total", total.toDouble())
              putDouble("progress", labeledProgress)
            }
          },
        )
        DownloadForeground.progress(
          reactApplicationContext,
          fileName,
          labeledProgress,
          progressBytes(safeDownloaded, total),
          title,
        )
      }
    }
  }

  private fun downloadSingle(url: String, fileName: String, resume: Boolean, title: String?): File {
    if (cancelledDownloads.contains(fileName)) throw CancellationException("Download canceled")
    val dir = downloadsDir()
    val part = File(dir, "$fileName.part")
    var downloaded = if (part.isFile && part.length() > 0L) part.length() else 0L

    val builder = Request.Builder().url(url)
    if (downloaded > 0) {
      builder.header("Range", "bytes=$downloaded-")
      // Without this OkHttp asks for gzip and decompresses transparently, so byte offsets
      // and sizes would no longer match the file on the server.
      builder.header("Accept-Encoding", "identity")
    }
    val client =
      OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        // Per-read timeout, not per-call: long downloads stay alive as long as bytes move.
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    return client.newCall(builder.build()).execute().use { response ->
      if (!response.isSuccessful && response.code != 206) {
        throw RuntimeException("HTTP ${response.code}")
      }
      val body = response.body ?: throw RuntimeException("Empty response body")

      val isPartial = response.code == 206
      if (!isPartial && downloaded > 0) {
        part.delete()
      }

      var totalBytes: Long = body.contentLength()
      if (isPartial && totalBytes > 0) {
        totalBytes += downloaded
      }
      if (isPartial) {
        val rangeHeader = response.header("Content-Range")
        val slash = rangeHeader?.lastIndexOf('/') ?: -1
        if (slash >= 0) {
          val parsed = rangeHeader!!.substring(slash + 1).trim().toLongOrNull()
          if (parsed != null) totalBytes = parsed
        }
      }

      if (!isPartial) downloaded = 0L
      val state = DownloadProgressState()
      state.downloaded.set(downloaded)

      // Append only when the server honored the Range (206). A plain 200 is the full body
      // from byte zero, so the file is rewritten.
      val append = isPartial && downloaded > 0L
      try {
        val out = BufferedOutputStream(FileOutputStream(part, append), 256 * 1024)
        out.use {
          body.byteStream().use { input ->
            val buffer = ByteArray(256 * 1024)
            while (true) {
              // Cancel stays terminal; pause only gets out of the transfer's way and keeps partials.
              if (cancelledDownloads.contains(fileName)) throw CancellationException("Download canceled")
              if (pausedDownloads.contains(fileName)) throw PausedException()
              val read = input.read(buffer)
              if (read < 0) break
              out.write(buffer, 0, read)
              downloaded += read.toLong()
              state.downloaded.set(downloaded)
              maybeEmitProgress(state, fileName, totalBytes, downloaded, title)
            }
          }
        }
      } catch (e: Exception) {
        // A pause keeps the partial; a cancel removes it.
        if (e is PausedException) throw e
        if (cancelledDownloads.contains(fileName)) part.delete()
        throw e
      }

      val apk = File(dir, fileName)
      apk.delete()
      if (!part.renameTo(apk)) throw RuntimeException("Could not finalize download")
      apk
    }
  }

  // Hand the APK to the system package installer (ACTION_VIEW on a FileProvider URI).
  @Suppress("DEPRECATION")
  private fun install(apk: File, promise: Promise) {
    val ctx = reactApplicationContext
    val authority = "${ctx.packageName}.fileprovider"
    val uri = FileProvider.getUriForFile(ctx, authority, apk)

    val intent =
      Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, "application/vnd.android.package-archive")
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
      }
    ctx.startActivity(intent)

    // After 8 seconds, bring this app back to the foreground.
    Handler(Looper.getMainLooper()).postDelayed({
      try {
        val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
        if (launch != null) {
          launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
          ctx.startActivity(launch)
        }
      } catch (e: Exception) {
        // best-effort; never fail an install over it
      }
    }, 8000L)

    // Resolves once the installer UI is launched, not when the install completes.
    promise.resolve(null)
  }

  private fun sha256Of(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
      val buffer = ByteArray(8192)
      while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        digest.update(buffer, 0, read)
      }
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
  }

  // Mismatch report: expected and actual sha256 prefixes plus the file's byte count.
  private fun shaMismatchMessage(file: File, expected: String): String {
    val actual = try {
      sha256Of(file).take(12)
    } catch (e: Exception) {
      ""
    }
    return "Downloaded APK failed integrity check " +
      "(expected sha256 ${expected.take(12)}…, got $actual…, ${file.length()} bytes)"
  }

  companion object {
    private const val CHANNEL_ID = "updates"
    private const val PROGRESS_NOTIFICATION_ID = 1002
  }
}
