/*
 * Pairs an information string with a Long last-update value; instances compare by value.
 */
package com.selralin.drive.models

data class AvailabilityInformation(val information: String, val lastTimeUpdated: Long)
