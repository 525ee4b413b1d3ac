/*
 * Stand-in for the app's JavaScript side, which needs Hermes and cannot run on a JVM. It takes the
 * packages from the real MainApplication's reactHost, creates their modules on a React context of
 * its own, initializes them as React Native does, and calls their @ReactMethods from text lines
 * such as `NativeUpdater.setChannel beta`. It prints each promise result, each event sent to
 * JavaScript, each notification posted or removed and each activity started.
 */
package com.zenrorio.updater.example

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.facebook.react.BaseReactPackage
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.zenrorio.updater.stubs.ShadowDefaultReactHost
import java.lang.reflect.Proxy
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf

/** A promise as JavaScript sees it: resolved with a value or rejected with a code and message. */
class JsPromise : Promise {
    private val settled = CountDownLatch(1)
    @Volatile var value: Any? = null
    @Volatile var code: String? = null
    @Volatile var message: String? = null

    val done get() = settled.count == 0L

    fun await(seconds: Long = 120): JsPromise = apply { settled.await(seconds, TimeUnit.SECONDS) }

    override fun resolve(value: Any?) { this.value = value; settled.countDown() }
    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) {
        this.code = code ?: "EUNSPECIFIED"
        this.message = message ?: throwable?.message
        settled.countDown()
    }
    override fun reject(code: String, message: String?) = reject(code, message, null, null)
    override fun reject(code: String, throwable: Throwable?) = reject(code, null, throwable, null)
    override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message, throwable, null)
    override fun reject(throwable: Throwable) = reject(null, null, throwable, null)
    override fun reject(throwable: Throwable, userInfo: WritableMap) = reject(null, null, throwable, userInfo)
    override fun reject(code: String, userInfo: WritableMap) = reject(code, null, null, userInfo)
    override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = reject(code, null, throwable, userInfo)
    override fun reject(code: String, message: String?, userInfo: WritableMap) = reject(code, message, null, userInfo)
    override fun reject(message: String) = reject(null, message, null, null)

    override fun toString() = if (code != null) "reject $code: $message" else "resolve $value"
}

/** The React context JavaScript would run on: events go to [out], UI-queue work runs at once. */
class JsContext(base: Context, private val out: (String) -> Unit) : BridgeReactContext(base) {
    @Suppress("UNCHECKED_CAST")
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
        Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, method, args ->
            if (method.name == "emit") out("event ${args[0]} ${args.getOrNull(1)}")
            null
        } as T

    override fun runOnUiQueueThread(runnable: Runnable) = runnable.run()
}

class JsSide(private val app: Application, private val out: (String) -> Unit = ::println) {
    val context = JsContext(app, out)
    private val packages = ((app as ReactApplication).reactHost as ShadowDefaultReactHost.StandInReactHost).packages

    /** The modules created up front; a BaseReactPackage's are created when first called, as in React Native. */
    val modules: MutableMap<String, NativeModule> = packages.filter { it !is BaseReactPackage }
        .flatMap { it.createNativeModules(context) }
        .associateByTo(HashMap()) { it.name }
    private val seenNotifications = HashMap<Int, Notification>()
    private val pending = mutableListOf<Pair<String, JsPromise>>()

    init {
        modules.values.forEach { it.initialize() }
    }

    /** Calls `Module.method arg ...`; returns its promise, or null for a method without one. */
    fun call(line: String): JsPromise? {
        val words = Regex("\"([^\"]*)\"|(\\S+)").findAll(line).map { it.groupValues[1].ifEmpty { it.groupValues[2] } }.toList()
        val (moduleName, methodName) = words[0].split('.', limit = 2)
        val module = modules[moduleName]
            ?: packages.filterIsInstance<BaseReactPackage>().firstNotNullOfOrNull { it.getModule(moduleName, context) }
                ?.also { it.initialize(); modules[moduleName] = it }
            ?: throw IllegalArgumentException("No module $moduleName")
        val method = module.javaClass.methods.first { it.name == methodName && it.isAnnotationPresent(ReactMethod::class.java) }
        val promise = if (method.parameterTypes.lastOrNull() == Promise::class.java) JsPromise() else null
        val args = method.parameterTypes.mapIndexed { i, type ->
            if (type == Promise::class.java) promise else convert(words.getOrNull(i + 1), type)
        }
        method.invoke(module, *args.toTypedArray())
        return promise
    }

    private fun convert(word: String?, type: Class<*>): Any? = when {
        word == null || (word == "null" && !type.isPrimitive) -> null
        type == Int::class.javaPrimitiveType -> word.toInt()
        type == Double::class.javaPrimitiveType -> word.toDouble()
        type == Boolean::class.javaPrimitiveType -> word.toBoolean()
        else -> word
    }

    /** Runs one line: awaited and printed, or left pending when it ends with `&`. */
    fun run(line: String) {
        val background = line.trimEnd().endsWith("&")
        val text = line.trimEnd().removeSuffix("&").trim()
        if (text.isEmpty() || text.startsWith("#")) return
        out("> $text")
        val promise = try {
            call(text)
        } catch (e: Exception) {
            out("$text -> error ${(e.cause ?: e)}")
            return
        }
        if (promise == null) out("$text -> done")
        else if (background) pending.add(text to promise)
        else settle(text, promise)
        report()
    }

    /** Awaits every pending promise. */
    fun finish() {
        pending.toList().forEach { (text, promise) -> settle(text, promise) }
        pending.clear()
        report()
    }

    private fun settle(text: String, promise: JsPromise) {
        while (!promise.done) {
            report()
            promise.await(0)
            Thread.sleep(20)
        }
        out("$text -> $promise")
    }

    /** Prints the notifications posted or removed and the activities started since the last call. */
    fun report() {
        val nm = app.getSystemService(NotificationManager::class.java)
        val active = shadowOf(nm).activeNotifications.associate { it.id to it.notification }
        for ((id, n) in active) {
            if (seenNotifications[id] === n) continue
            seenNotifications[id] = n
            val extras = n.extras
            val progress = if (extras.getInt(Notification.EXTRA_PROGRESS_MAX) > 0 || extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE))
                " [${if (extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE)) "indeterminate" else "${extras.getInt(Notification.EXTRA_PROGRESS)}/${extras.getInt(Notification.EXTRA_PROGRESS_MAX)}"}]"
            else ""
            out("notification $id: ${extras.getCharSequence(Notification.EXTRA_TITLE)} | ${extras.getCharSequence(Notification.EXTRA_TEXT)}$progress")
        }
        for (id in seenNotifications.keys - active.keys) {
            seenNotifications.remove(id)
            out("notification $id removed")
        }
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            out("activity ${intent.action} ${intent.data ?: ""} ${intent.type ?: ""} ${intent.component?.className ?: ""}".trimEnd())
        }
    }
}
