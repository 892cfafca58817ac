package expo.modules.opencab

import android.app.IntentService
import android.content.Intent

/**
 * Android Service that does no work of its own; HOS data is served by HosContentProvider.
 */
class OpenCabProviderService : IntentService("OpenCabProviderService") {
    /**
     * Empty so that any intent delivered to this service is accepted and ignored.
     */
    @Deprecated("Deprecated in Java")
    override fun onHandleIntent(intent: Intent?) {
        // no-op
    }
}
