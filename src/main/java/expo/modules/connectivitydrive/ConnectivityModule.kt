package expo.modules.connectivitydrive

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ConnectivityModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ConnectivityModule")

    // Does nothing when no activity is current, so a later delivery may find no WebView and drop
    // its event.
    Function("captureWebView") {
      val activity = appContext.currentActivity
      if (activity != null) {
        // The view tree is walked on the UI thread, which is the one that changes it.
        activity.runOnUiThread { ConnectivityStore.captureWebView(activity) }
      }
    }

    // A null reachability is passed through and reaches the page as the JavaScript literal null.
    Function("deliverConnectivity") { isConnected: Boolean, type: String, isInternetReachable: Boolean? ->
      ConnectivityStore.deliverToWebView(isConnected, type, isInternetReachable)
    }
  }
}
