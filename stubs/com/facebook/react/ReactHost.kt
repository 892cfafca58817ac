// Stand-in for React Native's host (no JS engine runs here): it loads the app's Expo modules, as
// autolinking lists them in expo.modules.ExpoModulesPackageList, when an activity loads the app,
// and tells them when the activity comes to the foreground.
package com.facebook.react

import android.app.Activity
import android.app.Application
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module

class ReactHost(application: Application) {
    val appContext = AppContext(application)

    fun loadApp(activity: Activity) {
        appContext.currentActivity = activity
        @Suppress("UNCHECKED_CAST")
        val modules = Class.forName("expo.modules.ExpoModulesPackageList").getMethod("getModulesList").invoke(null) as List<Class<out Module>>
        appContext.createModules(modules)
    }

    fun onHostResume(activity: Activity) {
        appContext.currentActivity = activity
        appContext.onActivityEntersForeground()
    }

    fun onHostDestroy(activity: Activity) {
        if (appContext.currentActivity === activity) appContext.currentActivity = null
    }

    /** Tears the modules down, as a reload of the JS app does. */
    fun invalidate() = appContext.destroyModules()
}
