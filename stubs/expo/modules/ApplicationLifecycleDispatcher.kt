// Stand-in for Expo's dispatcher: hands Application.onCreate to the listeners of the packages that
// autolinking lists in expo.modules.ExpoModulesPackageList.
package expo.modules

import android.app.Application
import expo.modules.core.interfaces.Package

object ApplicationLifecycleDispatcher {
    @JvmStatic
    fun onApplicationCreate(application: Application) {
        @Suppress("UNCHECKED_CAST")
        val packages = Class.forName("expo.modules.ExpoModulesPackageList").getMethod("getPackageList").invoke(null) as List<Package>
        packages.flatMap { it.createApplicationLifecycleListeners(application) }.forEach { it.onCreate(application) }
    }
}
