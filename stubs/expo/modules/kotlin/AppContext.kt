// Stand-in for Expo's module runtime: the context the host gives each module, and the host's own
// registry. It creates the modules, calls their functions by name as the JS side would, and keeps
// the events they send.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.view.View
import expo.modules.interfaces.permissions.Permissions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class AppContext(val reactContext: Context?) {
    class Event(val module: String, val name: String, val body: Any?)

    var currentActivity: Activity? = null
    val permissions: Permissions? = reactContext?.let { Permissions.ForContext(it) { currentActivity } }
    val events = CopyOnWriteArrayList<Event>()
    private val modules = linkedMapOf<String, Pair<Module, ModuleDefinitionData>>()

    val moduleNames: Set<String> get() = modules.keys

    fun createModules(moduleClasses: List<Class<out Module>>) {
        if (modules.isNotEmpty()) return
        for (moduleClass in moduleClasses) {
            val module = moduleClass.getDeclaredConstructor().newInstance()
            module.appContext = this
            val definition = module.definition()
            modules[definition.name] = module to definition
        }
        modules.values.forEach { (_, definition) -> definition.onCreate.forEach { it() } }
    }

    fun destroyModules() {
        modules.values.forEach { (_, definition) -> definition.onDestroy.forEach { it() } }
        modules.clear()
    }

    fun onActivityEntersForeground() {
        modules.values.forEach { (_, definition) -> definition.onActivityEntersForeground.forEach { it() } }
    }

    fun <T : Module> module(name: String): T {
        @Suppress("UNCHECKED_CAST")
        return requireNotNull(modules[name]) { "No module named $name" }.first as T
    }

    /**
     * Calls a Function and returns its value, or an AsyncFunction and returns its [HostPromise].
     */
    fun call(moduleName: String, functionName: String, vararg args: Any?): Any? {
        val definition = requireNotNull(modules[moduleName]) { "No module named $moduleName" }.second
        val function = requireNotNull(definition.functions[functionName]) { "$moduleName has no function $functionName" }
        if (!function.isAsync) return function.body(args.toList())
        val promise = HostPromise()
        try {
            if (function.takesPromise) function.body(args.toList() + promise) else promise.resolve(function.body(args.toList()))
        } catch (e: Exception) {
            promise.reject("ERR_UNEXPECTED", e.message, e)
        }
        return promise
    }

    internal fun recordEvent(module: Module, name: String, body: Any?) {
        val moduleName = modules.entries.firstOrNull { it.value.first === module }?.key ?: module.javaClass.simpleName
        events += Event(moduleName, name, body)
    }

    /**
     * Looks the tag up with findViewById in the current activity's window, giving null with no
     * activity, unlike Expo, which resolves a React view tag through React Native's UI manager.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : View> findView(viewTag: Int): T? = currentActivity?.window?.decorView?.findViewById<View>(viewTag) as? T

    class HostPromise : Promise {
        private val done = CountDownLatch(1)
        @Volatile var value: Any? = null
            private set
        @Volatile var rejection: Pair<String, String?>? = null
            private set

        val isSettled: Boolean get() = done.count == 0L

        override fun resolve(value: Any?) {
            if (isSettled) return
            this.value = value
            done.countDown()
        }

        override fun reject(code: String, message: String?, cause: Throwable?) {
            if (isSettled) return
            rejection = code to message
            done.countDown()
        }

        fun await(seconds: Long): Any? {
            if (!done.await(seconds, TimeUnit.SECONDS)) throw TimeoutException("promise not settled")
            return value
        }
    }
}
