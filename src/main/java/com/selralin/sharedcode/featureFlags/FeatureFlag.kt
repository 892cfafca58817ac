/*
 * Each entry's string is used directly as the key for fetching a flag and for storing it in
 * preferences.
 */
package com.selralin.sharedcode.featureFlags

enum class FeatureFlag(val flag: String) {
    ANDROID_ONLY_USER_AGENT_KILL_SWITCH("DRIVE.ANDROID_ONLY_USER_AGENT_KILL_SWITCH"),
}
