/*
 * Application entry that builds its React host only on first access and passes the app's creation
 * on to Expo's lifecycle dispatcher.
 */
package com.selralin.androidCheckmate

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import expo.modules.ApplicationLifecycleDispatcher

class MainApplication : Application(), ReactApplication {
  override val reactHost: ReactHost by lazy { ReactHost(this) }

  override fun onCreate() {
    super.onCreate()
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }
}
