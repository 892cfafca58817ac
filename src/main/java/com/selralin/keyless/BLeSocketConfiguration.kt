/*
 * Holds a BLE service UUID plus notify and write characteristic UUIDs, the last two defaulting to
 * fixed values.
 */
package com.selralin.keyless

data class BLeSocketConfiguration(
    val serviceID: String,
    val notifyCharacteristicID: String = NOTIFY_CHAR_UUID,
    val writeCharacteristicID: String = WRITE_CHAR_UUID
) {

    companion object{
        const val NOTIFY_CHAR_UUID: String = "430F2EA3-C765-4051-9134-A341254CFD00"
        const val WRITE_CHAR_UUID: String = "906EE7E0-D8DB-44F3-AF54-6B0DFCECDF1C"
    }
}
