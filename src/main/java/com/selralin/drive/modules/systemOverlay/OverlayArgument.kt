/*
 * Holds the parsed display parameters; only the duration is mutable.
 */
package com.selralin.drive.modules.systemOverlay

data class OverlayArgument(val html: String?, val chimes: String?, var durationInMilliseconds: Int?)
