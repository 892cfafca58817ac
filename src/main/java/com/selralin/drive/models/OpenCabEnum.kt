/*
 * Lists OpenCab actions, each with a private id equal to its ordinal.
 */
package com.selralin.drive.models

enum class OpenCabEnum (private val id: Int) {
    DEFAULT(0),
    MANAGE_ACTION(1),
    LOGOUT_ACTION(2),
    ACTION_DRIVER_LOGIN(3),
    ACTION_DRIVER_LOGOUT(4),
    ACTION_IDENTITY_INFORMATION_CHANGED(5)
}
