/*
 * Registers activity lifecycle callbacks once the Application object exists.
 */
package expo.modules.applifecycle

import android.app.Application
import android.content.Context
import expo.modules.core.interfaces.ApplicationLifecycleListener
import expo.modules.core.interfaces.Package

class AppLifecyclePackage : Package {
  override fun createApplicationLifecycleListeners(context: Context): List<ApplicationLifecycleListener> =
    listOf(object : ApplicationLifecycleListener {
      // Registering at application creation lets LaunchUrlRecorder see onActivityCreated, and so
      // the launch intent's URL, for activities created afterwards.
      override fun onCreate(application: Application) {
        //registers the LaunchUrlRecorder
        application.registerActivityLifecycleCallbacks(LaunchUrlRecorder)
        //register KeepPageVisible
        application.registerActivityLifecycleCallbacks(KeepPageVisible())
      }
    })
}
