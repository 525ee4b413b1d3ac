/*
 * Checks NativeUpdater's device-side calls under Robolectric: package lookups and launching,
 * settings persistence, notifications, clipboard, URL opening and log filtering. js.call awaits
 * the promise and yields its value or rejection code, while js.side.call fires a call whose
 * outcome the test does not need. Robolectric shadows stand in for the system, exposing started
 * activities and posted notifications to the assertions.
 */
package com.zenrorio.updater

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val js = Js()

    /**
     * Bridge arrays come back as ReadableArray; this flattens one to strings so it can be compared
     * with a plain list.
     */
    private fun strings(array: Any?) = (array as ReadableArray).toArrayList().map { it.toString() }

    @Test
    fun installedApps() {
        // The app itself is installed as version 1.0 with code 1; an unknown package gives -1 for
        // its code and null for its name. Codes arrive as doubles.
        assertEquals("1.0", js.call("NativeUpdater.getInstalledVersionName com.zenrorio.updater").value)
        assertEquals(1.0, js.call("NativeUpdater.getInstalledVersionCode com.zenrorio.updater").value)
        assertEquals(-1.0, js.call("NativeUpdater.getInstalledVersionCode no.such.app").value)
        assertNull(js.call("NativeUpdater.getInstalledVersionName no.such.app").value)
        assertTrue((js.call("NativeUpdater.getInstalledApps").value as ReadableArray).toArrayList()
            .any { (it as ReadableMap).getString("package") == "com.zenrorio.updater" })

        assertEquals(true, js.call("NativeUpdater.openApp com.zenrorio.updater").value)
        // openApp launched the app's own MainActivity, read from the next activity Robolectric
        // recorded.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertEquals("NOT_INSTALLED", js.call("NativeUpdater.openApp no.such.app").code)
    }

    @Test
    fun settings() {
        assertEquals("stable", js.call("NativeUpdater.getChannel").value)
        js.side.call("NativeUpdater.setChannel beta")
        assertEquals("beta", js.call("NativeUpdater.getChannel").value)

        js.side.call("NativeUpdater.addCustomFeedUrl https://a.example/feed")
        js.side.call("NativeUpdater.addCustomFeedUrl https://b.example/feed")
        js.side.call("NativeUpdater.removeCustomFeedUrl https://a.example/feed")
        // Adding two URLs and removing the first leaves the second alone in the list.
        assertEquals(listOf("https://b.example/feed"), strings(js.call("NativeUpdater.getCustomFeedUrls").value))

        // Key k was never set, so each getter falls back to its default: false, 5555.0 and null.
        assertEquals(false, js.call("NativeUpdater.getBoolPref k").value)
        assertEquals(5555.0, js.call("NativeUpdater.getIntPref k").value)
        assertNull(js.call("NativeUpdater.getStringPref k").value)
        js.side.call("NativeUpdater.setBoolPref b true")
        js.side.call("NativeUpdater.setIntPref i 40123")
        // The quotes keep the two words a single argument.
        js.side.call("NativeUpdater.setStringPref s \"two words\"")
        assertEquals(true, js.call("NativeUpdater.getBoolPref b").value)
        assertEquals(40123.0, js.call("NativeUpdater.getIntPref i").value)
        assertEquals("two words", js.call("NativeUpdater.getStringPref s").value)
    }

    @Test
    fun notifications() {
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        js.side.call("NativeUpdater.showNotification \"Update ready\" \"Tool 2.0\"")
        // The plain notification is posted under id 1001 and the progress one under 1002.
        assertEquals("Tool 2.0", nm.getNotification(1001).extras.getString(Notification.EXTRA_TEXT))
        js.side.call("NativeUpdater.showProgressNotification Updating half 40")
        assertEquals(40, nm.getNotification(1002).extras.getInt(Notification.EXTRA_PROGRESS))
        // A progress of -1 switches the bar to indeterminate instead of setting a value.
        js.side.call("NativeUpdater.showProgressNotification Updating wait -1")
        assertTrue(nm.getNotification(1002).extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE))
        js.side.call("NativeUpdater.cancelNotification 1002")
        assertNull(nm.getNotification(1002))
        // In this environment the permission request resolves false.
        assertEquals(false, js.call("NativeUpdater.requestNotificationPermission").value)
    }

    @Test
    fun clipboardAndOpenUrl() {
        js.side.call("NativeUpdater.setClipboard \"copied text\"")
        assertEquals("copied text", js.call("NativeUpdater.getClipboard").value)

        js.side.call("NativeUpdater.openUrl https://example.org/x")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.org/x", intent.dataString)
    }

    @Test
    fun readOwnLogcatKeepsKnownTagsAndErrors() {
        val lines = (js.call("NativeUpdater.readOwnLogcat 100").value as String).lines()
        // The filtered log must hold exactly four lines, each containing its name in this order;
        // first throws when a line contains none of them.
        assertEquals(listOf("ReactNativeJS", "NativeUpdater", "SQLiteLog", "IllegalStateException"),
            lines.map { line -> listOf("ReactNativeJS", "NativeUpdater", "SQLiteLog", "IllegalStateException").first { it in line } })
    }
}
