/*
 * Pairs encoded device command bytes with a KeylessTokenInfo.
 */
package com.selralin.keyless

data class ClientMessage(val deviceCommandMessage: ByteArray, val keylessTokenInfo: KeylessTokenInfo)
