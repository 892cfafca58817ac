/*
 * Tracks a 30-minute window (1,800,000 ms) through one lazily created shared instance, so that
 * callers can skip work repeated too soon.
 */
package com.selralin.sharedcode.featureFlags

import android.util.Log

class Cooldown {
    private var lastCooldownTimeInMillis: Long = 0
    var isCooldown: Boolean = false
    private fun startCoolDown(isCoolingDown: Boolean) {
        isCooldown = isCoolingDown
        lastCooldownTimeInMillis = System.currentTimeMillis()
    }

    /**
     * Every call restarts the timestamp, so calls less than 30 minutes apart keep isCooldown true.
     * The first call measures from 0, so it sets isCooldown false.
     */
    fun checkCooldown() {
        val currentTimeInMillis = System.currentTimeMillis()

        if (currentTimeInMillis - lastCooldownTimeInMillis >= 1800000) {
            startCoolDown(false)
            Log.d("Cooldown", "Cooldown reset")
        } else {
            startCoolDown(true)
            Log.d("Cooldown", "Cooldown started")
        }
    }
    companion object {
        @Volatile
        var INSTANCE: Cooldown? = null
        fun getDebouncer(): Cooldown? {
            synchronized(this) {
                if (INSTANCE == null) {
                    INSTANCE = Cooldown()
                }
                return INSTANCE
            }
        }

    }
}
