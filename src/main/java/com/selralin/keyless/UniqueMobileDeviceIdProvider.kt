package com.selralin.keyless

/**
 * Supplies an identifier for this mobile device; initialize prepares whatever getUniqueId needs.
 */
interface UniqueMobileDeviceIdProvider {
    /**
     * Initialize what is needed to fetch unique id
     */
    fun initialize()

    /**
     * Get a unique mobile device id
     * @return [Result] containing the unique id
     */
    fun getUniqueId(): Result<String>
}
