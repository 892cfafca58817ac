package com.selralin.keyless

/**
 * Operations available for current device.
 */
enum class Operation {
    /**
     * Each constant must have a branch in the device command mapping.
     */
    CHECK_IN,
    CHECK_OUT,
    IGNITION_ENABLE,
    IGNITION_INHIBIT,
    LOCK,
    UNLOCK_ALL,
    UNLOCK_DRIVER,
    OPEN_TRUNK,
    CLOSE_TRUNK,
    LOCATE
}
