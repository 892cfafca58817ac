package com.selralin.keyless

/**
 * An enum representing different commands to lock and unlock doors of vehicles.
 */
enum class Command {
    /**
     * Check-in to enable key elements needed to have full functionality of keyless device.
     */
    CHECK_IN,

    /**
     * Check-out to remove key elements and disable keyless functionality on device.
     */
    CHECK_OUT,

    /**
     * Locks all the doors of the vehicle keyless is equipped.
     */
    LOCK,

    /**
     * Unlocks all the doors of the vehicle keyless is equipped.
     */
    UNLOCK_ALL,

    /**
     * Locates where the vehicle the keyless device is equipped.
     */
    LOCATE
}
