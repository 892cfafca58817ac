/*
 * Immutable record of one vehicle reading that the transformer builds and the client hands to its
 * listener.
 */
package expo.modules.ioxusb

internal data class DeviceEvent(
    val dateTime: String,
    val latitude: Float,
    val longitude: Float,
    val roadSpeed: Float,
    val rpm: Float,
    val status: String,
    val odometer: Float,
    val tripOdometer: Float,
    val engineHours: Float,
    val tripDuration: Long,
    val vehicleId: String,
    val driverId: String,
    val serialNumber: String,
)
