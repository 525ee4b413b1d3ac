package com.zenrorio.updater

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.NoSuchAlgorithmException
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.util.zip.CRC32
import javax.crypto.Cipher

/**
 * Minimal ADB client implemented directly against the ADB wire protocol: a raw
 * TCP socket to the adbd Wireless Debugging port (5555 by default).
 *
 * Supports: RSA auth-token signing (SHA1 digest-info block + raw RSA) and
 * public-key authorization, push (sync protocol) + install (pm install) of a
 * local file, and basic shell commands (device info, storage, free text
 * `shellCommand`).
 */
class AdbClient(private val host: String, private val port: Int = 5555) {

    /**
     * Shared by every stream this instance opens; ids start at 1 and are never reset.
     */
    private var idCounter = 1

    private fun socket(connect: Int = 3000, read: Int = 15000): Socket {
        val s = Socket()
        try {
            s.connect(InetSocketAddress(host, port), connect)
            s.soTimeout = read
            return s
        } catch (e: Exception) {
            // Closing a socket that failed to connect releases its descriptor before the original
            // exception is rethrown.
            runCatching { s.close() }
            throw e
        }
    }

    /** Full push-and-install in one authed connection. */
    fun pushAndInstall(apkPath: String, external: Boolean = false): String {
        val file = File(apkPath)
        if (!file.exists() || !file.isFile) throw RuntimeException("APK not found locally: $apkPath")
        // 10 s to connect and 45 s per read; the read timeout also bounds how long the user has to
        // accept the prompt.
        return socket(connect = 10000, read = 45000).use { s ->
            val input = DataInputStream(s.getInputStream())
            val output = DataOutputStream(s.getOutputStream())

            // Any exception in the handshake, including a timeout while the prompt is pending, is
            // rewrapped here; a plain refusal arrives as false below.
            runCatching { connectAuthed(input, output) }.getOrElse {
                throw RuntimeException("Connection failed - adbd not responding (is Wireless Debugging authorized on the TV? If you see an 'Allow debugging?' prompt, accept it / pair first). Details: ${it.message}")
            }.let { authed ->
                if (!authed) throw RuntimeException("ADB handshake failed - the device did not accept this app's key. Accept the 'Allow debugging?' prompt on the target, or disable and re-enable Wireless Debugging.")
            }

            val remoteName = File(apkPath).name
            val remote = "/data/local/tmp/$remoteName"
            runCatching { pushFile(input, output, apkPath, remote) }.getOrElse {
                throw RuntimeException("Push timed out / stopped mid-transfer (device not responding; check Wifi ADB is enabled & the authorization prompt was accepted, and there's free space). Details: ${it.message}")
            }

            // Single-quoted so the file name is passed to the device shell as one literal argument
            val quotedRemote = "'" + remote.replace("'", "'\\''") + "'"
            // -s asks pm to place the app on shared storage.
            val flags = if (external) " -s" else ""
            val installOutput = runCatching {
                // -r replaces an installed app and -d allows a lower version code. pm reports its
                // own failures as text, which is returned; only transport errors throw here.
                shell(input, output, "pm install -r -d$flags $quotedRemote")
            }.getOrElse { throw RuntimeException("pm install failed: ${it.message}") }

            // Runs only after pm install has returned; its output is discarded.
            shell(input, output, "rm -f $quotedRemote")
            installOutput.trim().ifEmpty { "No output" }
        }
    }

    /** Free and total bytes of one mount, taken from a `df -P` row. */
    private data class StorageStats(val free: Long, val total: Long)

    /**
     * Reads model, manufacturer, Android version and storage figures in one
     * authenticated ADB session. Returns `null` when the handshake is not accepted;
     * any other failure is rethrown with a readable message.
     */
    fun queryDeviceInfo(): AdbDeviceInfo? {
        val s = socket(connect = 5000, read = 45000)
        try {
            return s.use {
                val input = DataInputStream(s.getInputStream())
                val output = DataOutputStream(s.getOutputStream())

                val authed = connectAuthed(input, output)
                // Returning from inside use still closes the socket.
                if (!authed) return null

                // Three getprops in one shell session, separated by an explicit marker.
                val raw = shell(input, output, "getprop ro.product.model; echo '___END___'; getprop ro.product.manufacturer; echo '___END___'; getprop ro.build.version.release; echo '___END___'").split("___END___")

                // Splitting on the marker yields the three values plus whatever follows the last
                // marker, so fewer than four pieces means some getprop/echo did not run.
                if (raw.size < 4) {
                    throw RuntimeException(
                        "device-info shell replied incompletely (${raw.size} of 4 fields) — restricted shell on the TV?"
                    )
                }

                // Best-effort: a df that times out leaves the storage figures at zero
                // instead of failing the whole call.
                val df: String? = try {
                    // Lowers the read timeout from 45 s to 15 s so a hung df fails sooner. Only a
                    // timeout is tolerated here; other errors reach the outer catch.
                    s.soTimeout = 15_000
                    shell(input, output, "df -P /data /storage/emulated/0")
                } catch (e: SocketTimeoutException) {
                    null
                }

                // A null df leaves both mounts at zero, and the last argument (shared storage
                // present) becomes false.
                val (internal, shared) = parseDf(df)
                AdbDeviceInfo(
                    raw[0].trim(), raw[1].trim(), raw[2].trim(),
                    internal.free, internal.total,
                    shared.free, shared.total,
                    shared.total > 0L
                )
            }
        } catch (e: Exception) {
            throw RuntimeException(
                "Device is authorized, but device info could still not be read: ${e.message ?: e.javaClass.simpleName}" +
                    ". Retry, or check free space on the TV (a stuck USB/SD mount can wedge `df`).",
                e
            )
        }
    }

    /**
     * Parses `df -P /data /storage/emulated/0` output. Each row carries a mount point
     * (last field): `/data` (or, failing that, the first row under `/data`) is the
     * internal partition; the first row for `/sdcard`, `/storage/...` or
     * `/mnt/media_rw/...` is the shared-storage mount. Anything not found stays at
     * `0L` free/total.
     *
     * POSIX `df -P` field order per row: <fs> <block total> <used> <available>
     * <capacity%> <mountpoint>; the header's "512-blocks" or "1024-blocks" gives the block size.
     */
    private fun parseDf(df: String?): Pair<StorageStats, StorageStats> {
        var internal = StorageStats(0L, 0L)
        var shared = StorageStats(0L, 0L)
        if (df.isNullOrBlank()) return internal to shared
        var unit = 1024L
        for (line in df.lineSequence()) {
            if (line.isBlank()) continue
            val f = line.trim().split(Regex("\\s+"))
            // A valid df -P row: <fs> <total> <used> <avail> <pct%> <mountpoint>
            if (f.size < 6) continue
            // The header row gives the block size, then is skipped because "1024-blocks" is not a number.
            if (f[1].endsWith("-blocks")) unit = f[1].removeSuffix("-blocks").toLongOrNull() ?: unit
            val totalBlocks = f[1].toLongOrNull() ?: continue
            val availBlocks = f[3].toLongOrNull() ?: continue
            val mount = f[f.size - 1]
            // Example: under "1024-blocks", "/dev/block/dm-5 25000000 8000000 17000000 33% /data"
            // gives total 25,600,000,000 and free 17,408,000,000 bytes.
            val stats = StorageStats(free = availBlocks * unit, total = totalBlocks * unit)
            when {
                // An exact /data row always wins; a /data-prefixed row only fills the slot while
                // it is still empty. Because this branch is tested first, a /data row never counts
                // as shared storage.
                mount == "/data" || (internal.total == 0L && mount.startsWith("/data")) ->
                    internal = stats
                (mount == "/sdcard" || mount.startsWith("/storage/") || mount.startsWith("/mnt/media_rw/")) &&
                    shared.total == 0L -> shared = stats
            }
        }
        return internal to shared
    }

    /**
     * Runs an arbitrary shell command over ADB and returns its output as a single string.
     */
    fun shellCommand(command: String): String {
        // A blank command returns "" without opening a connection.
        if (command.isBlank()) return ""

        val s = socket(connect = 5000, read = 20000)
        try {
            return s.use {
                val input = DataInputStream(s.getInputStream())
                val output = DataOutputStream(s.getOutputStream())

                val authed = connectAuthed(input, output)
                if (!authed) throw RuntimeException("ADB handshake failed - the device did not accept this app's key. Accept the 'Allow debugging?' prompt on the target, or disable and re-enable Wireless Debugging.")

                shell(input, output, command)
            }
        } catch (e: Exception) {
            // A handshake refusal raised above is wrapped too, so its text appears after this
            // prefix.
            throw RuntimeException("ADB shell command failed: ${e.message ?: e.javaClass.simpleName}", e)
        }
    }


    /**
     * The ADB CNXN/AUTH handshake without offering a public key: send CNXN and
     * answer AUTH token challenges with a signature. Returns whether a CNXN was
     * received.
     */
    private fun handshake(input: DataInputStream, output: DataOutputStream): Boolean {
        sendCnxn(output)
        // Every TOKEN gets a fresh signature and the public key is never sent, so this path cannot
        // raise the "Allow debugging?" prompt. With a key adbd does not know, it gives up after
        // four replies.
        for (round in 0 until 4) {
            val msg = readMsg(input)
            when (msg.command) {
                CNXN -> return true
                AUTH -> when (msg.arg0) {
                    ADB_AUTH_TOKEN -> sendAuth(output, ADB_AUTH_SIGNATURE, signAuthToken(msg.body))
                    else -> return false
                }
                else -> return false
            }
        }
        return false
    }

    /**
     * CNXN/AUTH handshake that also offers our public key: the first token is
     * answered with a signature, a later one (or any signature/key AUTH) with the
     * public key, so adbd can show its "Allow debugging?" prompt. The key is sent
     * at most once. Returns whether a CNXN was received.
     */
    private fun connectAuthed(input: DataInputStream, output: DataOutputStream): Boolean {
        sendCnxn(output)
        var keySent = false
        var signed = 0
        // Up to eight replies are read. The first TOKEN is signed. A second TOKEN means the
        // signature was refused, so the public key is offered instead and adbd can show its
        // prompt. Any non-AUTH reply ends the loop, and only CNXN counts as success. While the
        // user answers the prompt, the next read waits up to the socket's read timeout.
        for (round in 0 until 8) {
            val msg = readMsg(input)
            if (msg.command != AUTH) return msg.command == CNXN
            when (msg.arg0) {
                ADB_AUTH_TOKEN -> {
                    // Once the key has gone out, further tokens are not answered; only CNXN,
                    // another reply type or the round limit ends the wait.
                    if (keySent) continue
                    if (signed < 1) {
                        signed++
                        sendAuth(output, ADB_AUTH_SIGNATURE, signAuthToken(msg.body))
                        // Skips the keySent assignment below, so a signature attempt never counts
                        // as having offered the key.
                        continue
                    }
                    sendAuth(output, ADB_AUTH_RSAPUBLICKEY, authPubKeyPayload())
                }
                ADB_AUTH_SIGNATURE, ADB_AUTH_RSAPUBLICKEY -> {
                    if (keySent) continue
                    sendAuth(output, ADB_AUTH_RSAPUBLICKEY, authPubKeyPayload())
                }
                else -> return false
            }
            keySent = true
        }
        return false
    }

    fun resolveDeviceName(): String? {
        val s = try { socket(connect = 4000, read = 4000) } catch (e: Exception) { return null }
        return try {
            s.use {
                val input = DataInputStream(s.getInputStream())
                val output = DataOutputStream(s.getOutputStream())
                // handshake() never offers the key, so looking up a name cannot trigger the
                // prompt.
                if (!handshake(input, output)) return@use null
                // Prefer the product model.
                val model = shell(input, output, "getprop ro.product.model").trim()
                if (model.isNotEmpty()) return@use model
                // Fall back to the Settings user-device name.
                shell(input, output, "settings get global device_name").trim().ifEmpty { null }
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Cheap liveness probe: connect, run the handshake and report whether ADB
     * answered with CNXN. `false` on any failure (refused, adb off, auth rejected).
     */
    fun ping(timeoutMs: Int = 800): Boolean {
        // The same timeout bounds the connect and every read.
        val s = try { socket(connect = timeoutMs, read = timeoutMs) } catch (e: Exception) { return false }
        return try {
            s.use {
                val input = DataInputStream(s.getInputStream())
                val output = DataOutputStream(s.getOutputStream())
                handshake(input, output)
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * "Test device" probe, distinguishing *why* it failed:
     *  - OK          -> CNXN came back; carries the device name if one could be read.
     *  - UNREACHABLE -> connection refused or another non-I/O failure.
     *  - NO_CNXN     -> handshake did not return CNXN, or the exchange timed out / hit an I/O error.
     *  - CANCELED    -> [isCancelled] reported true.
     *
     * [isCancelled] is polled between handshake stages.
     */
    fun probeForTest(timeoutMs: Int = 1500, isCancelled: (() -> Boolean)? = null): AdbProbe {
        // SocketTimeoutException and ConnectException both extend IOException, so their catch
        // clauses must stay ahead of the IOException one or they would never be reached.
        return try {
            socket(connect = timeoutMs, read = timeoutMs).use { s ->
                val input = DataInputStream(s.getInputStream())
                val output = DataOutputStream(s.getOutputStream())
                if (!probeHandshake(input, output, isCancelled)) {
                    return@use if (isCancelled?.invoke() == true) AdbProbe.CANCELED else AdbProbe.NO_CNXN
                }
                if (isCancelled?.invoke() == true) return@use AdbProbe.CANCELED
                // resolveDeviceName() opens a second connection with its own 4 s timeouts while
                // this one stays open. It returns null rather than throwing on failure.
                val model = try { resolveDeviceName() } catch (e: Exception) { null }
                AdbProbe.OK(model)
            }
        } catch (e: SocketTimeoutException) {
            AdbProbe.NO_CNXN
        } catch (e: ConnectException) {
            AdbProbe.UNREACHABLE // refused / host down
        } catch (e: IOException) {
            AdbProbe.NO_CNXN
        } catch (e: Exception) {
            AdbProbe.UNREACHABLE
        }
    }

    /** Same exchange as connectAuthed(), plus a cancellation check before each reply is read. */
    private fun probeHandshake(input: DataInputStream, output: DataOutputStream, isCancelled: (() -> Boolean)?): Boolean {
        sendCnxn(output)
        var keySent = false
        var signed = 0
        for (round in 0 until 8) {
            if (isCancelled?.invoke() == true) return false
            val msg = readMsg(input)
            if (msg.command != AUTH) return msg.command == CNXN
            when (msg.arg0) {
                ADB_AUTH_TOKEN -> {
                    if (keySent) continue
                    if (signed < 1) {
                        signed++
                        sendAuth(output, ADB_AUTH_SIGNATURE, signAuthToken(msg.body))
                        continue
                    }
                    sendAuth(output, ADB_AUTH_RSAPUBLICKEY, authPubKeyPayload())
                }
                ADB_AUTH_SIGNATURE, ADB_AUTH_RSAPUBLICKEY -> {
                    if (keySent) continue
                    sendAuth(output, ADB_AUTH_RSAPUBLICKEY, authPubKeyPayload())
                }
                else -> return false
            }
            keySent = true
        }
        return false
    }

    /** Sign adbd's AUTH(TOKEN) challenge: a SHA1 DigestInfo block is prepended to the
     *  token, then signed with raw RSA ("NONEwithRSA"). If the platform lacks that
     *  algorithm, the same PKCS#1 v1.5 block is built by hand and encrypted with
     *  RSA/ECB/NoPadding. */
    private fun signAuthToken(token: ByteArray): ByteArray {
        val blob = SHA1_DIGEST_INFO_PREFIX + token
        return try {
            // NONEwithRSA applies PKCS#1 v1.5 type-1 padding without hashing, so prepending the
            // DigestInfo signs the token as if it were a SHA-1 digest.
            val sig = Signature.getInstance("NONEwithRSA")
            sig.initSign(AdbAuthKey.key().private)
            sig.update(blob)
            sig.sign()
        } catch (e: NoSuchAlgorithmException) {
            signRawPkcs1V1_5(blob)
        }
    }

    /** PKCS#1 v1.5 type-1 block computed by hand (0x00 0x01 0xFF...0x00 `blob`),
     *  then raw-RSA-encrypted with the private key via ECB/NoPadding. */
    private fun signRawPkcs1V1_5(blob: ByteArray): ByteArray {
        val pair = AdbAuthKey.key()
        val pub = pair.public as RSAPublicKey
        // Example: a 2048-bit modulus gives (2048 + 7) / 8 = 256 bytes. With the 15-byte prefix
        // and a 20-byte token, blob is 35 bytes. Bytes 2..219 are then 0xFF (psLen 218), byte 220
        // is the 0x00 separator, and bytes 221..255 hold blob.
        val keyBytes = (pub.modulus.bitLength() + 7) / 8
        // Three fixed bytes plus at least eight bytes of 0xFF padding make the 11.
        if (blob.size + 11 > keyBytes) throw RuntimeException("ADB token too large to sign")
        val em = ByteArray(keyBytes)
        em[0] = 0x00; em[1] = 0x01
        val psLen = keyBytes - blob.size - 3
        for (i in 0 until psLen) em[2 + i] = 0xFF.toByte()
        em[keyBytes - blob.size - 1] = 0x00
        System.arraycopy(blob, 0, em, keyBytes - blob.size, blob.size)
        val cipher = Cipher.getInstance("RSA/ECB/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, pair.private)
        return cipher.doFinal(em)
    }

    private fun sendAuth(output: DataOutputStream, authType: Int, body: ByteArray) {
        val header = makeHeader(AUTH, authType, 0, body)
        output.write(header)
        output.write(body)
        output.flush()
    }

    /** Public key in adb's "<base64> <label>\0" form. */
    private fun authPubKeyPayload(): ByteArray =
        (AdbAuthKey.publicKeyBase64() + " broken-toolkit-updater@" + host + "\u0000").toByteArray(Charsets.US_ASCII)

    /** DER DigestInfo prefix for a SHA-1 hash. */
    private val SHA1_DIGEST_INFO_PREFIX = byteArrayOf(
        0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x0E, 0x03, 0x02, 0x1A.toByte(), 0x05, 0x00, 0x04, 0x14)

    private fun sendCnxn(output: DataOutputStream) {
        val banner = "host::broken-toolkit-updater\u0000".toByteArray(Charsets.US_ASCII)
        // arg0 is the protocol version and arg1 the largest payload this side accepts: 4 MiB.
        val header = makeHeader(CNXN, 0x01000000, 1024 * 1024 * 4, banner)
        output.write(header)
        output.write(banner)
        output.flush()
    }

    private fun pushFile(input: DataInputStream, output: DataOutputStream, localPath: String, remotePath: String) {
        val file = File(localPath)
        if (!file.exists() || !file.isFile) throw RuntimeException("APK not found: $localPath")

        val localId = idCounter++
        sendOpen(output, "sync:", localId)
        val syncOk = readMsg(input)
        if (syncOk.command != OKAY) throw IllegalStateException("sync open failed: ${syncOk.commandName}")
        val remoteId = syncOk.arg0

        // The SEND payload is "<remote path>,<mode in decimal>", e.g.
        // "/data/local/tmp/app.apk,33188".
        val sendCmd = "$remotePath,${DEFAULT_PUSH_MODE}"
        sendWrte(output, localId, remoteId, syncPacket(SEND, sendCmd.toByteArray(Charsets.UTF_8).size,
            sendCmd.toByteArray(Charsets.UTF_8), sendCmd.toByteArray(Charsets.UTF_8).size))
        expectReady(input, output, localId, remoteId)

        // 65536 - 8 = 65528 file bytes per DATA packet, so header plus payload never exceed
        // SYNC_DATA_MAX.
        val maxData = SYNC_DATA_MAX - SYNC_PACKET_HEADER
        val fileBuf = ByteArray(maxData)
        BufferedInputStream(FileInputStream(file)).use { bis ->
            var n: Int
            // Only one DATA packet is in flight: the next chunk is read after adbd acknowledges
            // the previous one. An empty file sends no DATA at all, only DONE.
            while (bis.read(fileBuf).also { n = it } > 0) {
                sendWrte(output, localId, remoteId, syncPacket(DATA, n, fileBuf, n))
                expectReady(input, output, localId, remoteId)
            }
        }

        // DONE puts the modification time, in whole seconds, in its length field and carries no
        // payload.
        val mtime = (file.lastModified() / 1000L).toInt()
        sendWrte(output, localId, remoteId, syncPacket(DONE, mtime))
        readPushResult(input, output, localId, remoteId) // OKAY or sync FAIL
        sendClose(output, localId, remoteId)
        // The reply to our CLSE is read and discarded without checking its command.
        readMsg(input) // CLSE
    }

    /** Builds an 8-byte sync header (id + u32 LE length) plus optional payload. */
    private fun syncPacket(id: Int, length: Int, data: ByteArray = ByteArray(0), dataLen: Int = 0): ByteArray {
        // With the default arguments only the 8-byte header is written, as DONE needs.
        val buf = ByteBuffer.allocate(SYNC_PACKET_HEADER + dataLen).order(ByteOrder.LITTLE_ENDIAN)
        buf.putInt(id)
        buf.putInt(length)
        if (dataLen > 0) buf.put(data, 0, dataLen)
        return buf.array()
    }

    private fun expectReady(input: DataInputStream, output: DataOutputStream? = null, localId: Int = 0, remoteId: Int = 0) {
        val msg = readMsg(input)
        if (msg.command == OKAY) return
        // A WRTE is acknowledged before its content is inspected, so adbd is not left waiting on
        // flow control. Any reply that is neither OKAY nor a sync FAIL reaches the
        // IllegalStateException below.
        if (msg.command == WRTE && output != null) {
            sendOkay(output, localId, remoteId)
            if (msg.body.size >= SYNC_PACKET_HEADER) {
                val bb = ByteBuffer.wrap(msg.body).order(ByteOrder.LITTLE_ENDIAN)
                val id = bb.getInt()
                if (id == FAIL) {
                    val msgLen = bb.getInt()
                    // The declared message length is clamped to the body; zero or a negative
                    // length yields "unknown".
                    val end = (SYNC_PACKET_HEADER + msgLen).coerceAtMost(msg.body.size)
                    val detail = if (end > SYNC_PACKET_HEADER) String(msg.body, SYNC_PACKET_HEADER, end - SYNC_PACKET_HEADER, Charsets.UTF_8) else "unknown"
                    throw RuntimeException("ADB sync failed: $detail")
                }
            }
        }
        if (msg.command != OKAY) throw IllegalStateException("expected READY, got ${msg.commandName}")
    }

    /**
     * After the final DONE, adbd answers with a WRTE carrying a sync OKAY or
     * FAIL payload. A CLSE instead means the device dropped the push without
     * explaining it -- treat it as failure rather than success.
     */
    private fun readPushResult(input: DataInputStream, output: DataOutputStream, localId: Int, remoteId: Int) {
        while (true) {
            val msg = readMsg(input)
            when (msg.command) {
                OKAY -> continue // late flow-control ack
                CLSE -> throw RuntimeException("ADB push failed: device closed the sync stream")
                WRTE -> {
                    sendOkay(output, localId, remoteId)
                    if (msg.body.size < SYNC_PACKET_HEADER) throw RuntimeException("ADB push failed: malformed sync response")
                    val bb = ByteBuffer.wrap(msg.body).order(ByteOrder.LITTLE_ENDIAN)
                    val id = bb.getInt()
                    if (id == FAIL) {
                        val msgLen = if (msg.body.size >= SYNC_PACKET_HEADER) bb.getInt() else 0
                        val end = (SYNC_PACKET_HEADER + msgLen).coerceAtMost(msg.body.size)
                        val detail = if (end > SYNC_PACKET_HEADER) String(msg.body, SYNC_PACKET_HEADER, end - SYNC_PACKET_HEADER, Charsets.UTF_8) else "unknown"
                        throw RuntimeException("ADB push failed: $detail")
                    }
                    if (id != OKAY) throw RuntimeException("ADB push failed: unexpected sync response")
                    return
                }
                else -> throw RuntimeException("ADB push failed: ${msg.commandName}")
            }
        }
    }

    private fun shell(input: DataInputStream, output: DataOutputStream, command: String): String {
        // Each stream gets a new local id; adbd's id for it comes back in the OKAY's arg0.
        val localId = idCounter++
        sendOpen(output, "shell:$command", localId)
        val openResp = readMsg(input)
        if (openResp.command != OKAY) throw IllegalStateException("shell open failed: ${openResp.commandName}")
        val remoteId = openResp.arg0
        val sb = StringBuilder()
        // Output is collected until adbd closes the stream. Each WRTE is acknowledged so more
        // output follows; any other message, such as OKAY, is ignored. A command silent for longer
        // than the read timeout ends in SocketTimeoutException.
        while (true) {
            val msg = readMsg(input)
            when (msg.command) {
                WRTE -> {
                    if (msg.body.isNotEmpty()) sb.append(String(msg.body, Charsets.UTF_8))
                    sendOkay(output, localId, remoteId)
                }
                CLSE -> break
            }
        }
        return sb.toString()
    }

    private fun sendOpen(output: DataOutputStream, service: String, localId: Int) {
        val payload = service.toByteArray(Charsets.UTF_8)
        val header = makeHeader(OPEN, localId, 0, payload)
        output.write(header)
        output.write(payload)
        output.flush()
    }

    private fun sendWrte(output: DataOutputStream, localId: Int, remoteId: Int, data: ByteArray) {
        val header = makeHeader(WRTE, localId, remoteId, data)
        output.write(header)
        output.write(data)
        output.flush()
    }

    private fun sendOkay(output: DataOutputStream, localId: Int, remoteId: Int) {
        val header = makeHeader(OKAY, localId, remoteId, ByteArray(0))
        output.write(header)
        output.flush()
    }

    private fun sendClose(output: DataOutputStream, localId: Int, remoteId: Int) {
        val header = makeHeader(CLSE, localId, remoteId, ByteArray(0))
        output.write(header)
        output.flush()
    }

    /** One ADB message; [body] is the payload that followed the header (often empty). */
    private data class AdbMessage(val command: Int, val arg0: Int, val arg1: Int, val body: ByteArray) {
        val commandName: String get() = when (command) {
            CNXN -> "CNXN"
            OKAY -> "OKAY"
            CLSE -> "CLSE"
            WRTE -> "WRTE"
            OPEN -> "OPEN"
            AUTH -> "AUTH"
            FAIL -> "FAIL"
            else -> "0x" + command.toString(16)
        }
    }

    private fun readMsg(input: DataInputStream): AdbMessage {
        val header = ByteArray(24)
        input.readFully(header)
        val bb = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
        val cmd = bb.getInt()
        val arg0 = bb.getInt()
        val arg1 = bb.getInt()
        val dataLen = bb.getInt()
        bb.getInt(); bb.getInt() // crc/magic, unused
        // The length is checked before allocating, so a corrupt header cannot request a negative
        // array or more than 256 MiB.
        if (dataLen < 0 || dataLen > MAX_PAYLOAD_BYTES) {
            throw IOException("ADB response declares invalid payload size: $dataLen")
        }
        val body = if (dataLen > 0) {
            val b = ByteArray(dataLen)
            input.readFully(b)
            b
        } else {
            ByteArray(0)
        }
        return AdbMessage(cmd, arg0, arg1, body)
    }

    private fun makeHeader(command: Int, arg0: Int, arg1: Int, body: ByteArray): ByteArray {
        val crc32 = CRC32()
        crc32.update(body)
        val checksum = crc32.value.toInt()
        // The magic field is the bitwise NOT of the command, and the checksum field is the CRC32
        // of the body.
        return ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(command)
            .putInt(arg0)
            .putInt(arg1)
            .putInt(body.size)
            .putInt(checksum)
            .putInt(command.inv())
            .array()
    }

    companion object {
        // ADB wire constants
        private const val CNXN = 0x4e584e43   // 'CNXN'
        private const val OPEN = 0x4e45504f   // 'OPEN'
        private const val OKAY = 0x59414b4f   // 'OKAY'
        private const val CLSE = 0x45534c43   // 'CLSE'
        private const val WRTE = 0x45545257   // 'WRTE'
        private const val MAX_PAYLOAD_BYTES = 1024 * 1024 * 256
        private const val AUTH = 0x48545541   // 'AUTH'
        private const val SEND = 0x444e4553   // 'SEND'
        private const val DATA = 0x41544144   // 'DATA'
        private const val DONE = 0x454e4f44   // 'DONE' -- sync end-of-file marker
        private const val FAIL = 0x4c494146   // 'FAIL'

        private const val ADB_AUTH_RSAPUBLICKEY = 3
        private const val ADB_AUTH_SIGNATURE = 2
        private const val ADB_AUTH_TOKEN = 1

        private const val SYNC_PACKET_HEADER = 8 // id:u32 + len:u32
        private const val SYNC_DATA_MAX = 64 * 1024 // 64KiB per DATA packet

        /**
         * Octal 0100644 is a regular file with mode rw-r--r--.
         */
        private const val DEFAULT_PUSH_MODE = 33188 // 0100644
    }
}
