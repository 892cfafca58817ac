/*
 * Serializable pair of a numeric result code and a message.
 */
package com.selralin.drive.modules.keyless

import java.io.Serializable

data class KeylessModuleResult(val code: Int, val message: String) : Serializable
