/*
 * Stand-in for the TV or stick that the app reaches over ADB (a device, not rebuilt): a TCP server
 * on a loopback port that speaks adbd's side of the ADB wire protocol. It challenges with AUTH
 * tokens, checks signatures against its authorized keys, accepts a new key only when started with
 * accept, runs the few shell commands the app sends and receives sync pushes into its own device
 * folder (device paths such as /data/local/tmp/x.apk map into it); pm install keeps an installed
 * APK as /data/app/<name>.
 *
 * Start: FakeAdbdKt <port> [--accept] [--dir DIR] [--model M] [--manufacturer M] [--release R]
 */
package com.zenrorio.updater.stubs

import java.io.DataInputStream
import java.io.File
import java.io.OutputStream
import java.math.BigInteger
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.security.KeyFactory
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.RSAPublicKeySpec
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipFile

/**
 * Runs an ADB daemon on a loopback port. Each connection gets its own daemon thread, which
 * challenges with a 20-byte AUTH token, checks signatures against the keys loaded from keyFile,
 * and then serves shell: and sync: streams against files under dir. A sent public key is accepted
 * only when the server is built with accept, with no prompt. The shell runs only getprop,
 * settings, echo, rm, df and pm install and reports anything else as not found, where a device has
 * a full shell.
 */
class FakeAdbd(
    val dir: File,
    private val accept: Boolean,
    private val model: String = "AFT Stand-in",
    private val manufacturer: String = "Stand-in",
    private val release: String = "9",
) {
    private val keys = CopyOnWriteArrayList<PublicKey>()
    val keyFile = File(dir, "data/misc/adb/adb_keys")
    private lateinit var server: ServerSocket

    /** The loopback port it listens on, taken from the kernel's ephemeral range unless given. */
    val port: Int get() = server.localPort

    fun start(requestedPort: Int = 0): FakeAdbd {
        server = ServerSocket(requestedPort, 50, InetAddress.getLoopbackAddress())
        if (keyFile.isFile) keyFile.readLines().filter { it.isNotBlank() }.mapTo(keys) { parseKey(it) }
        Thread {
            while (!server.isClosed) {
                val client = try { server.accept() } catch (e: Exception) { break }
                Thread { runCatching { client.use { serve(it) } } }.apply { isDaemon = true }.start()
            }
        }.apply { isDaemon = true }.start()
        return this
    }

    fun stop() = server.close()

    /** Maps a device path into the device folder. */
    fun deviceFile(path: String) = File(dir, path.trimStart('/'))

    private class Msg(val cmd: Int, val arg0: Int, val arg1: Int, val body: ByteArray)

    private fun read(input: DataInputStream): Msg {
        val h = ByteArray(24)
        input.readFully(h)
        val bb = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN)
        val cmd = bb.int; val a0 = bb.int; val a1 = bb.int; val len = bb.int
        val body = ByteArray(len)
        input.readFully(body)
        return Msg(cmd, a0, a1, body)
    }

    private fun send(out: OutputStream, cmd: Int, arg0: Int, arg1: Int, body: ByteArray = ByteArray(0)) {
        // The data checksum field is always 0. Real adbd fills it with the byte sum of the payload
        // when the protocol version is below 0x01000001, and this server announces 0x01000000.
        val h = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(cmd).putInt(arg0).putInt(arg1).putInt(body.size).putInt(0).putInt(cmd.inv())
        out.write(h.array())
        out.write(body)
        out.flush()
    }

    private fun serve(s: Socket) {
        val input = DataInputStream(s.getInputStream().buffered())
        val out = s.getOutputStream()
        // The banner carries only the model and manufacturer. Real adbd's banner also lists
        // ro.product.name, ro.product.device and a features list.
        val banner = "device::ro.product.model=$model;ro.product.manufacturer=$manufacturer;".toByteArray()
        var authed = false
        var token = ByteArray(0)
        val syncs = HashMap<Int, SyncStream>()
        var nextId = 1
        val awaitOkay = { while (read(input).cmd != OKAY) Unit }
        fun challenge() {
            token = ByteArray(20).also { SecureRandom().nextBytes(it) }
            send(out, AUTH, 1, 0, token)
        }
        while (true) {
            val m = read(input)
            when {
                m.cmd == CNXN -> if (authed) send(out, CNXN, 0x01000000, 4096, banner) else challenge()
                m.cmd == AUTH && m.arg0 == 2 -> {
                    authed = keys.any { verify(it, token, m.body) }
                    if (authed) send(out, CNXN, 0x01000000, 4096, banner) else challenge()
                }
                // The "Allow debugging?" prompt: answered only when started with accept.
                m.cmd == AUTH && m.arg0 == 3 && accept -> {
                    val line = String(m.body, Charsets.US_ASCII).trimEnd('\u0000')
                    keys.add(parseKey(line))
                    keyFile.parentFile.mkdirs()
                    keyFile.appendText(line + "\n")
                    authed = true
                    send(out, CNXN, 0x01000000, 4096, banner)
                }
                !authed -> Unit
                m.cmd == OPEN -> {
                    val service = String(m.body, Charsets.UTF_8).trimEnd('\u0000')
                    val id = nextId++
                    when {
                        service.startsWith("shell:") -> {
                            send(out, OKAY, id, m.arg0)
                            val output = shell(service.removePrefix("shell:")).toByteArray()
                            for (chunk in output.toList().chunked(4096)) {
                                send(out, WRTE, id, m.arg0, chunk.toByteArray())
                                awaitOkay()
                            }
                            send(out, CLSE, id, m.arg0)
                        }
                        service == "sync:" -> {
                            syncs[id] = SyncStream()
                            send(out, OKAY, id, m.arg0)
                        }
                        else -> send(out, CLSE, 0, m.arg0)
                    }
                }
                m.cmd == WRTE -> {
                    val sync = syncs[m.arg1] ?: continue
                    send(out, OKAY, m.arg1, m.arg0)
                    sync.feed(m.body)?.let { reply ->
                        send(out, WRTE, m.arg1, m.arg0, reply)
                        awaitOkay()
                    }
                }
                m.cmd == CLSE -> {
                    syncs.remove(m.arg1)
                    send(out, CLSE, m.arg1, m.arg0)
                }
            }
        }
    }

    /** The sync: protocol's SEND, DATA and DONE packets, however WRTE payloads split them. */
    private inner class SyncStream {
        private var buf = ByteArray(0)
        private var path = ""
        private val data = java.io.ByteArrayOutputStream()

        /** Takes a WRTE payload; returns the sync reply once DONE has arrived. */
        fun feed(bytes: ByteArray): ByteArray? {
            buf += bytes
            while (buf.size >= 8) {
                val bb = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN)
                val id = bb.int
                val len = bb.int
                if (id == DONE) {
                    buf = buf.copyOfRange(8, buf.size)
                    return try {
                        val target = deviceFile(path)
                        target.parentFile.mkdirs()
                        target.writeBytes(data.toByteArray())
                        syncReply(OKAY, "")
                    } catch (e: Exception) {
                        syncReply(FAIL, "couldn't create file: ${e.message}")
                    }
                }
                if (buf.size < 8 + len) return null
                val payload = buf.copyOfRange(8, 8 + len)
                buf = buf.copyOfRange(8 + len, buf.size)
                when (id) {
                    // The file mode after the last comma is dropped, and DONE's mtime is ignored,
                    // so pushed files get the host's default mode and time. Real adbd applies
                    // both.
                    SEND -> path = String(payload, Charsets.UTF_8).substringBeforeLast(',')
                    DATA -> data.write(payload)
                    else -> return syncReply(FAIL, "unknown sync command")
                }
            }
            return null
        }

        private fun syncReply(id: Int, text: String): ByteArray {
            val msg = text.toByteArray()
            return ByteBuffer.allocate(8 + msg.size).order(ByteOrder.LITTLE_ENDIAN).putInt(id).putInt(msg.size).put(msg).array()
        }
    }

    private fun shell(commandLine: String): String = splitCommands(commandLine).joinToString("") { run(it) }

    private fun run(words: List<String>): String {
        val args = words.drop(1)
        return when (words[0]) {
            "getprop" -> when (args.firstOrNull()) {
                "ro.product.model" -> model
                "ro.product.manufacturer" -> manufacturer
                "ro.build.version.release" -> release
                else -> ""
            } + "\n"
            "settings" -> if (args == listOf("get", "global", "device_name")) "$model\n" else "null\n"
            "echo" -> args.joinToString(" ") + "\n"
            "rm" -> { args.filter { !it.startsWith("-") }.forEach { deviceFile(it).delete() }; "" }
            // toybox's df counts 512-byte blocks under -P unless -k asks for 1024
            "df" -> df(args.filter { !it.startsWith("-") }, if ("-P" in args && "-k" !in args) 512L else 1024L)
            "pm" -> if (args.firstOrNull() == "install") pmInstall(args.drop(1).last { !it.startsWith("-") }) else "Unknown command: ${args.firstOrNull()}\n"
            else -> "/system/bin/sh: ${words[0]}: inaccessible or not found\n"
        }
    }

    private fun df(paths: List<String>, unit: Long): String {
        dir.mkdirs()
        val store = Files.getFileStore(dir.toPath())
        val total = store.totalSpace / unit
        val free = store.usableSpace / unit
        val used = total - store.unallocatedSpace / unit
        val pct = if (total > 0) used * 100 / total else 0
        return "Filesystem $unit-blocks Used Available Capacity Mounted on\n" +
            paths.ifEmpty { listOf("/data", "/storage/emulated/0") }.joinToString("") { mount ->
                "/dev/block/standin $total $used $free $pct% $mount\n"
            }
    }

    private fun pmInstall(path: String): String {
        val file = deviceFile(path)
        if (!file.isFile) return "Error: Unable to open file: $path\n"
        val isApk = try { ZipFile(file).use { it.getEntry("AndroidManifest.xml") != null } } catch (e: Exception) { false }
        // Installing only copies a zip that holds AndroidManifest.xml to /data/app under its own
        // file name. pm on a device parses and registers the package and stores it in a
        // per-package folder.
        if (isApk) file.copyTo(deviceFile("/data/app/${file.name}"), overwrite = true)
        return if (isApk) "Success\n" else "Failure [INSTALL_PARSE_FAILED_NOT_APK: Failed to parse $path]\n"
    }

    companion object {
        private const val CNXN = 0x4e584e43
        private const val OPEN = 0x4e45504f
        private const val OKAY = 0x59414b4f
        private const val CLSE = 0x45534c43
        private const val WRTE = 0x45545257
        private const val AUTH = 0x48545541
        private const val SEND = 0x444e4553
        private const val DATA = 0x41544144
        private const val DONE = 0x454e4f44
        private const val FAIL = 0x4c494146
        private val SHA1_PREFIX = byteArrayOf(0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x0E, 0x03, 0x02, 0x1A, 0x05, 0x00, 0x04, 0x14)

        private fun verify(key: PublicKey, token: ByteArray, signature: ByteArray): Boolean =
            runCatching {
                Signature.getInstance("NONEwithRSA").run {
                    initVerify(key)
                    update(SHA1_PREFIX + token)
                    verify(signature)
                }
            }.getOrDefault(false)

        /** Reads adbd's "<base64 of the RSA key struct> <label>" line. */
        fun parseKey(line: String): PublicKey {
            val raw = ByteBuffer.wrap(Base64.getDecoder().decode(line.substringBefore(' '))).order(ByteOrder.LITTLE_ENDIAN)
            val words = raw.int
            raw.int // n0inv
            val modulus = ByteArray(words * 4).also { raw.get(it) }.reversedArray()
            raw.position(raw.position() + words * 4) // R^2 mod n
            val exponent = raw.int
            return KeyFactory.getInstance("RSA").generatePublic(
                RSAPublicKeySpec(BigInteger(1, modulus), BigInteger.valueOf(exponent.toLong())))
        }

        /** Splits a device shell line into commands at unquoted ';', and each into words. */
        fun splitCommands(line: String): List<List<String>> {
            val commands = mutableListOf<List<String>>()
            var words = mutableListOf<String>()
            val word = StringBuilder()
            var inWord = false
            var i = 0
            fun endWord() { if (inWord) words.add(word.toString()); word.clear(); inWord = false }
            while (i < line.length) {
                val c = line[i]
                when {
                    c == '\'' -> { val end = line.indexOf('\'', i + 1); word.append(line, i + 1, end); inWord = true; i = end }
                    c == '"' -> { val end = line.indexOf('"', i + 1); word.append(line, i + 1, end); inWord = true; i = end }
                    c == '\\' && i + 1 < line.length -> { word.append(line[i + 1]); inWord = true; i++ }
                    c == ';' -> { endWord(); if (words.isNotEmpty()) commands.add(words); words = mutableListOf() }
                    c.isWhitespace() -> endWord()
                    else -> { word.append(c); inWord = true }
                }
                i++
            }
            endWord()
            if (words.isNotEmpty()) commands.add(words)
            return commands
        }
    }
}

fun main(args: Array<String>) {
    fun option(name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args[it + 1] }
    val adbd = FakeAdbd(
        File(option("--dir") ?: "target/adbd-device"),
        accept = "--accept" in args,
        model = option("--model") ?: "AFT Stand-in",
        manufacturer = option("--manufacturer") ?: "Stand-in",
        release = option("--release") ?: "9",
    ).start(args.firstOrNull()?.toIntOrNull() ?: 0)
    println("adbd stand-in on 127.0.0.1:${adbd.port}, device folder ${adbd.dir}")
    Thread.currentThread().join()
}
