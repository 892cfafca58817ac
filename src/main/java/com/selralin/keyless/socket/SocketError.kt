/*
 * Socket failure reasons as singleton Error subclasses; the class is open, so other subclasses can
 * extend it.
 */
package com.selralin.keyless.socket

import com.selralin.keyless.Error

open class SocketError : Error() {
    object SocketNotConnected : SocketError()

    object InvalidSocketState : SocketError()

    object NotificationDescriptorDisabled : SocketError()

    object RemoteBleDeviceDisconnected : SocketError()
}
