/*
 * Pairs a required driver id with an optional name.
 */
package com.selralin.drive.models

data class Driver(val id: String, val name: String?)
