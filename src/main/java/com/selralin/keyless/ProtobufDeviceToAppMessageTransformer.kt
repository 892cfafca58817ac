/*
 * Decodes a device reply from protobuf bytes into a DeviceToAppMessage, attaching status data
 * items only when the reply reports failure.
 */
package com.selralin.keyless

import com.selralin.keyless.statusdataerror.StatusDataError
import com.selralin.keyless.statusdataerror.StatusDataProvider
import unnamed.CarshareMessaging

/**
 * This transformer is used to transform result
 */
internal class ProtobufDeviceToAppMessageTransformer: DeviceToAppMessageTransformer {
    override fun transform(data: ByteArray): DeviceToAppMessage {
        val message = CarshareMessaging.DeviceToAppMessage.parseFrom(data)
        // A successful result ignores any status data and wraps an empty list.
        val statusData =
            if (!message.result.success) message.result.statusDataList.map(StatusDataProvider::getStatusDataItem)
            else listOf()
        return DeviceToAppMessage(message.result.success, StatusDataError(statusData))
    }
}
