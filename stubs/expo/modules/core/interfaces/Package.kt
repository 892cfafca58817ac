// Stand-in for Expo's core interfaces: a package of the app hands the host its listeners.
package expo.modules.core.interfaces

import android.app.Application
import android.content.Context

interface ApplicationLifecycleListener {
    fun onCreate(application: Application) {}
}

interface Package {
    fun createApplicationLifecycleListeners(context: Context): List<ApplicationLifecycleListener> = emptyList()
}
