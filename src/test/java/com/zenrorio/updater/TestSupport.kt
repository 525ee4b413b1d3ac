package com.zenrorio.updater

import com.zenrorio.updater.example.JsSide
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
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
