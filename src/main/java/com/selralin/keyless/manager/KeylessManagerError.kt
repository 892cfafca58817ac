/*
 * Lists the manager's failure cases as singleton objects under one sealed type, so any `when` over
 * them must name every case.
 */
package com.selralin.keyless.manager

import com.selralin.keyless.Error

/**
 * Extends the shared Error type, so these objects can be thrown.
 */
sealed class KeylessManagerError : Error() {
    data object ManagerNotReadyToConnect : KeylessManagerError()

    data object ManagerProcessingDisconnect : KeylessManagerError()

    data object ManagerAlreadyDisconnected : KeylessManagerError()

    data object ManagerAlreadyConnected : KeylessManagerError()

    data object ManagerNotReadyToExecute : KeylessManagerError()

    data object ManagerNotReadyToDisconnect : KeylessManagerError()

    data object ManagerAlreadyExecuting : KeylessManagerError()

}
