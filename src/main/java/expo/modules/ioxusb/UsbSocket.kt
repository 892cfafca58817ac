/*
 * Contract for a byte-stream USB link: open it with a Listener, which then receives the open
 * result, incoming bytes and errors.
 */
package expo.modules.ioxusb

interface UsbSocket {
	fun open(listener: Listener, requestPermissionOnFailure: Boolean)
	fun write(bytes: ByteArray)
	fun close()

	interface Listener {
		fun onOpen(error: String? = null)
		fun onRead(bytes: ByteArray)
		fun onWriteError(error: String)
		fun onCloseUnexpectedly(error: String)
	}
}
