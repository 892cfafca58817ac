/*
 * Transport contract that is opened with a socket configuration, sends client messages, closes,
 * and exposes a settable delegate for its callbacks.
 */
package com.selralin.keyless.command

import com.selralin.keyless.BLeSocketConfiguration
import com.selralin.keyless.ClientMessage

interface CommandProtocol {
    var delegate: CommandProtocolDelegate?
    fun open(configuration: BLeSocketConfiguration)
    fun close()
    fun send(message: ClientMessage)
}
