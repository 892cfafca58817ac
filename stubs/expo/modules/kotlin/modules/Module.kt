// Stand-in for Expo's module runtime: the base class of a native module. The host sets appContext
// before it reads the definition, and records the events a module sends as the JS side would get them.
package expo.modules.kotlin.modules

import android.os.Bundle
import expo.modules.kotlin.AppContext

abstract class Module {
    lateinit var appContext: AppContext

    abstract fun definition(): ModuleDefinitionData

    fun sendEvent(name: String, body: Map<String, Any?>? = null) = appContext.recordEvent(this, name, body)

    fun sendEvent(name: String, body: Bundle?) = appContext.recordEvent(this, name, body)
}
