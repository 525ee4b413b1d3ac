/*
 * The start: plays the JavaScript side (JsSide) against the real MainApplication under Robolectric,
 * the Android host here. It reads calls one a line from the file given as its argument, or from
 * standard input.
 */
package com.zenrorio.updater.example

import java.io.File
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ExampleSession {
    @Test
    fun session() {
        val js = JsSide(RuntimeEnvironment.getApplication())
        val input = System.getProperty("example.input")
        val reader = if (input.isNullOrEmpty()) System.`in`.bufferedReader() else File(input).bufferedReader()
        reader.useLines { lines -> lines.forEach { js.run(it) } }
        js.finish()
    }
}

fun main(args: Array<String>) {
    System.setProperty("example.input", args.firstOrNull() ?: "")
    val result = JUnitCore.runClasses(ExampleSession::class.java)
    result.failures.forEach { println(it.trace) }
    System.exit(if (result.wasSuccessful()) 0 else 1)
}
