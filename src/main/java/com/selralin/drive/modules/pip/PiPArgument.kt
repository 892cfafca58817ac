/*
 * Argument shape for setStatusPiP; a null isEnabled is rejected there.
 */
package com.selralin.drive.modules.pip

data class PiPArgument(val isEnabled: Boolean?)
