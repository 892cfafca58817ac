/*
 * Holds a single attach callback; each register replaces the previous one, and attach
 * notifications are dropped while none is set.
 */
package expo.modules.ioxusb

object IoxUsbCallback {

  private var listener: (() -> Unit)? = null

  fun register(onAttached: () -> Unit) {
    listener = onAttached
  }

  fun unregister() {
    listener = null
  }

  fun onUsbAttached() {
    listener?.invoke()
  }
}
