/*
 * Reports a USB attachment to IoxUsbCallback when created, then finishes immediately without ever
 * showing a layout.
 */
package expo.modules.ioxusb

import android.app.Activity
import android.os.Bundle

internal class UsbConnectionActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        IoxUsbCallback.onUsbAttached()
        finish()
    }
}
