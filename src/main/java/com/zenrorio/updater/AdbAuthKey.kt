/*
 * The app's one ADB RSA key pair. It is made once, kept in keyDir and reused on every connection
 * and restart, because adbd authorizes a key once.
 */
package com.zenrorio.updater

import android.util.Base64
import java.io.File
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.interfaces.RSAPublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

object AdbAuthKey {
    /** Where the pair is kept: adbkey (PKCS#8) and adbkey.pub (X.509). */
    @Volatile
    var keyDir: File? = null

    private var pair: KeyPair? = null

    @Synchronized
    fun key(): KeyPair {
        pair?.let { return it }
        val dir = keyDir
        val priv = dir?.let { File(it, "adbkey") }
        val pub = dir?.let { File(it, "adbkey.pub") }
        val loaded = if (priv != null && pub != null && priv.isFile && pub.isFile) {
            val factory = KeyFactory.getInstance("RSA")
            KeyPair(
                factory.generatePublic(X509EncodedKeySpec(pub.readBytes())),
                factory.generatePrivate(PKCS8EncodedKeySpec(priv.readBytes())),
            )
        } else {
            val made = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
            if (dir != null && priv != null && pub != null) {
                dir.mkdirs()
                priv.writeBytes(made.private.encoded)
                pub.writeBytes(made.public.encoded)
            }
            made
        }
        pair = loaded
        return loaded
    }

    /**
     * The public key in adbd's format: the little-endian struct of the modulus length in words,
     * n0inv = -(n^-1) mod 2^32, the modulus, R^2 mod n (R = 2^2048) and the exponent.
     */
    fun publicKeyBase64(): String {
        val pub = key().public as RSAPublicKey
        val n = pub.modulus
        val words = 2048 / 32
        val two32 = BigInteger.ONE.shiftLeft(32)
        val n0inv = two32.subtract(n.mod(two32).modInverse(two32)).toLong().toInt()
        val rr = BigInteger.ONE.shiftLeft(2048 * 2).mod(n)
        val buf = ByteBuffer.allocate(4 + 4 + words * 4 * 2 + 4).order(ByteOrder.LITTLE_ENDIAN)
        buf.putInt(words)
        buf.putInt(n0inv)
        buf.put(littleEndian(n, words * 4))
        buf.put(littleEndian(rr, words * 4))
        buf.putInt(pub.publicExponent.toInt())
        return Base64.encodeToString(buf.array(), Base64.NO_WRAP)
    }

    private fun littleEndian(value: BigInteger, size: Int): ByteArray {
        val big = value.toByteArray()
        val out = ByteArray(size)
        for (i in 0 until minOf(size, big.size)) out[i] = big[big.size - 1 - i]
        return out
    }
}
