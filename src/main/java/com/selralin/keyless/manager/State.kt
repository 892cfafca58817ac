/*
 * Lists the manager's five states as singletons, and maps each one to a fixed display name.
 */
package com.selralin.keyless.manager

sealed class State {
    data object Idle : State()
    data object Connecting : State()
    data object Connected : State()
    data object Executing : State()
    data object Disconnecting : State()

    /**
     * The `when` has no else branch, so a new state will not compile until it is given a name
     * here.
     */
    fun getName(): String = when (this) {
        Idle -> "Idle"
        Connecting -> "Connecting"
        Connected -> "Connected"
        Executing -> "Executing"
        Disconnecting -> "Disconnecting"
    }

}
