package com.zenrorio.updater

import com.zenrorio.updater.example.JsSide
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.robolectric.RuntimeEnvironment

/** The app's modules as JavaScript reaches them; printed lines are kept in [lines]. */
class Js {
    val lines: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    val side = JsSide(RuntimeEnvironment.getApplication()) { lines.add(it) }

    /** Calls a line and awaits its promise. */
    fun call(line: String) = side.call(line)!!.await()
}

/** An APK: a zip holding AndroidManifest.xml, padded to [size] bytes of content. */
fun makeApk(file: File, size: Int = 1000): File {
    file.parentFile.mkdirs()
    ZipOutputStream(file.outputStream()).use { zip ->
        zip.setLevel(0)
        zip.putNextEntry(ZipEntry("AndroidManifest.xml"))
        zip.write(ByteArray(size) { (it * 31).toByte() })
        zip.closeEntry()
    }
    return file
}

/** Serves [bytes] at any path; with [ranges] it answers Range requests with 206, [slow] at 64 KiB a tick. */
fun serve(bytes: ByteArray, ranges: Boolean = true, slow: Boolean = false): MockWebServer = MockWebServer().apply {
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse =
            answer(request).apply { if (slow) throttleBody(64 * 1024, 20, java.util.concurrent.TimeUnit.MILLISECONDS) }

        private fun answer(request: RecordedRequest): MockResponse {
            val range = request.getHeader("Range")?.removePrefix("bytes=")?.split('-')
            if (!ranges || range == null) return MockResponse().setBody(Buffer().write(bytes))
            val start = range[0].toInt()
            val end = range[1].toIntOrNull() ?: (bytes.size - 1)
            return MockResponse().setResponseCode(206)
                .setHeader("Content-Range", "bytes $start-$end/${bytes.size}")
                .setBody(Buffer().write(bytes, start, end + 1 - start))
        }
    }
    start()
}

fun sha256(bytes: ByteArray): String =
    java.security.MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
