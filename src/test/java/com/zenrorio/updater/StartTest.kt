/*
 * Checks that Robolectric starts the app as MainApplication and that its React host exposes the
 * NativeUpdater, AdbInstaller and NetworkScanner modules by name.
 */
package com.zenrorio.updater

import com.zenrorio.updater.example.JsSide
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun appStartsAndItsReactHostGivesTheAppModules() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is MainApplication)
        val modules = JsSide(app).modules
        assertTrue(modules.keys.containsAll(listOf("NativeUpdater", "AdbInstaller", "NetworkScanner")))
    }
}
