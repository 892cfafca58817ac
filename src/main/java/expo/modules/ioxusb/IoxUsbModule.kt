/*
 * Connects the app to a matching USB accessory and relays its decoded events to JavaScript and to
 * a web view. The anonymous UsbSocket object opens, writes and closes the accessory, and the
 * client built in startListening drives it through those calls. Opening either finds existing
 * permission and opens streams, or registers a PermissionReceiver and asks the system first. A
 * background read loop then hands each chunk to the socket listener on the main scope. Connection
 * changes and parsed DeviceEvent values come back through the client's Listener and are emitted as
 * module events. The stream, permission and detach fields form shared state that closeStreams
 * resets as a group.
 */
package expo.modules.ioxusb

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.util.Log

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Exposed to JavaScript as "IoxUsb". ioxClient is non-null only between startListening and
 * stopListening.
 */
class IoxUsbModule : Module() {
    /**
     * Blocking stream reads and writes run here, off the main thread.
     */
    private val ioScope = CoroutineScope(Dispatchers.IO)
    /**
     * Every listener and client callback is posted back through this scope, so client code always
     * runs on the main thread.
     */
    private val mainScope = MainScope()
    private var ioxClient: SelralinIoxClient? = null

    private val transformer = DeviceEventTransformer()

    // Android UsbSocket implementation
    private val socket = object : UsbSocket {
        // Reports each outcome through listener.onOpen: an error message when it fails, or no
        // argument once openStreams succeeds. When permission is missing and requestPermission is
        // true, the outcome is reported later from the broadcast.
        override fun open(listener: UsbSocket.Listener, requestPermission: Boolean) {
            val context = appContext.reactContext ?: run {
                listener.onOpen("No context")
                return
            }
            val usbManager = getUsbManager() ?: run {
                listener.onOpen("USB manager unavailable")
                return
            }

            // This can be null when nothing is attached; the safe calls then make accessory null,
            // and open reports "not found".
            val accessoryList = usbManager.accessoryList
            Log.d(TAG, "socket.open() requestPermission=$requestPermission accessoryList=${accessoryList?.map { "${it.manufacturer}/${it.model}" }}")

            // Find the IOX USB accessory
            val accessory = accessoryList?.find {
                // The match is exact and case-sensitive on both manufacturer and model, the same
                // test startListening uses.
                it.manufacturer == ACC_MANUFACTURER && it.model == ACC_MODEL
            }

            if (accessory == null) {
                Log.d(TAG, "IOX USB accessory not found")
                listener.onOpen("IOX USB accessory not found")
                return
            }

            val hasPermission = usbManager.hasPermission(accessory)
            Log.d(TAG, "Found accessory, hasPermission=$hasPermission")

            // There are three cases: open now, ask the user (the answer arrives asynchronously),
            // or fail without prompting when the caller passed requestPermission = false.
            if (hasPermission) {
                openStreams(accessory, usbManager, listener)
            } else if (requestPermission) {
                requestPermission(accessory, context, usbManager, listener)
            } else {
                listener.onOpen("USB permission not yet granted")
            }
        }

        override fun close() {
            closeStreams()
        }

        // Returns at once. The write happens on ioScope, and when no stream is open the safe call
        // skips it silently.
        override fun write(bytes: ByteArray) {
            ioScope.launch {
                try {
                    outputStream?.write(bytes)
                } catch (e: IOException) {
                    Log.e(TAG, "Write failed: ${e.message}")
                    // Routed to the current ioxClient on the main scope, not to the listener
                    // passed to open.
                    mainScope.launch { ioxClient?.onWriteError("Write failed: ${e.message}") }
                }
            }
        }
    }

    // Streams of the currently open USB accessory
    private var inputStream: InputStream? = null
    /**
     * Set by openStreams and cleared by closeStreams. A read loop compares its own stream against
     * inputStream to tell whether it is still current.
     */
    private var outputStream: OutputStream? = null
    private var accessoryPfd: ParcelFileDescriptor? = null

    // Broadcast receiver for permission requests
    private var permissionReceiver: PermissionReceiver? = null
    /**
     * Holds at most one outstanding permission request. requestPermission and closeStreams cancel
     * it through cancelPendingPermission.
     */
    private var pendingPermissionIntent: PendingIntent? = null

    // Broadcast receiver for detecting when the accessory is physically unplugged
    private var detachReceiver: BroadcastReceiver? = null

    /**
     * Returns null when no React context exists or the service cannot be cast.
     */
    private fun getUsbManager(): UsbManager? =
        (appContext.reactContext?.getSystemService(Context.USB_SERVICE) as? UsbManager)

    override fun definition() = ModuleDefinition {
        Name("IoxUsb")

        // These names must match the constants passed to sendEvent in the emit helpers.
        Events(EVENT_DEVICE_EVENT, EVENT_CONNECTION_STATE)

        Function("startListening") {
            startListening()
        }

        Function("stopListening") {
            stopListening()
        }

        // Returns null straight away. The capture itself is posted to the UI thread, and nothing
        // happens when there is no current activity.
        Function<Any?>("captureWebView") {
            val activity = appContext.currentActivity ?: return@Function null
            activity.runOnUiThread { IoxStore.captureWebView(activity) }
            null
        }
    }

    // ---------------------------------------------------------------------------
    // Listening lifecycle
    // ---------------------------------------------------------------------------

    private fun startListening() {
        Log.d(TAG, "startListening() ioxClient=${ioxClient != null}")

        // This makes repeated startListening calls no-ops until stopListening clears ioxClient.
        if (ioxClient == null) {
            // If an accessory is already connected (e.g. plugged in before the app
            // opened), fire an immediate retry so connection starts right away.
            val alreadyConnected = getUsbManager()
                ?.accessoryList
                ?.any { it.manufacturer == ACC_MANUFACTURER && it.model == ACC_MODEL } == true
            Log.d(TAG, "startListening() alreadyConnected=$alreadyConnected")

            // This scheduler is the client's timer. For example, delaySecs = 5 waits 5 × 1000 =
            // 5000 ms on the main scope, then runs block.
            ioxClient = SelralinIoxClient(socket, transformer) { delaySecs, block ->
                mainScope.launch {
                    delay(delaySecs * 1_000L)
                    block()
                }
            }

            // The registered callback forces ioxClient.retry(true). It reads the field on each
            // call, so after stopListening nulls it the call does nothing.
            IoxUsbCallback.register { ioxClient?.retry(true) }

            ioxClient?.start(object : SelralinIoxClient.Listener {
                override fun onConnected() {
                    IoxStore.deliverAttached(true)
                    emitConnectionState(true)
                }
                override fun onDisconnected() {
                    IoxStore.deliverAttached(false)
                    emitConnectionState(false)
                }
                override fun onEvent(event: DeviceEvent) = emitDeviceEvent(event)
                override fun onError(message: String) {
                    Log.e(TAG, "IoxClient error: $message")
                }
            })

            // Runs only after start(), so the retry acts on a started client.
            if (alreadyConnected) ioxClient?.retry(true)
        }
    }

    private fun stopListening() {
        IoxUsbCallback.unregister()
        // The state is checked before stop() so that JavaScript and IoxStore get one final
        // detached notice when a live connection is torn down.
        if (ioxClient?.getState() is SelralinIoxClient.State.Connected) {
            IoxStore.deliverAttached(false)
            emitConnectionState(false)
        }
        ioxClient?.stop()
        ioxClient = null
    }

    // ---------------------------------------------------------------------------
    // Stream open / close
    // ---------------------------------------------------------------------------

    private fun openStreams(accessory: UsbAccessory, usbManager: UsbManager, listener: UsbSocket.Listener) {
        Log.d(TAG, "openStreams() accessory=${accessory.manufacturer}/${accessory.model}")
        // Two failures are handled separately: a SecurityException when permission was revoked,
        // and a null result from openAccessory.
        val pfd = try {
            usbManager.openAccessory(accessory)
        } catch (e: SecurityException) {
            Log.w(TAG, "openAccessory() SecurityException: ${e.message}")
            listener.onOpen("USB permission revoked: ${e.message}")
            return
        } ?: run {
            listener.onOpen("Failed to open USB accessory")
            return
        }

        val fd = pfd.fileDescriptor ?: run {
            pfd.close()
            listener.onOpen("Null file descriptor")
            return
        }

        // Both streams wrap the same descriptor, so input and output share one accessory
        // connection.
        val input = FileInputStream(fd)
        val output = FileOutputStream(fd)

        // The fields are stored before onOpen so that any write triggered from onOpen finds
        // outputStream already set.
        accessoryPfd = pfd
        inputStream = input
        outputStream = output

        // Detect physical disconnect
        registerDetachReceiver(accessory) {
            // Fires for any accessory-detached broadcast while this receiver is registered.
            listener.onCloseUnexpectedly("USB accessory detached")
        }

        listener.onOpen()
        // Starts only after onOpen, so the listener sees the open before any onRead.
        startReadLoop(input, listener)
    }

    private fun startReadLoop(stream: InputStream, listener: UsbSocket.Listener) {
        ioScope.launch {
            // The buffer is reused on every read, so each chunk is copied before it is posted.
            val buffer = ByteArray(512)
            try {
                while (true) {
                    val count = stream.read(buffer)
                    // read returns -1 at end of stream. Since the buffer is never empty, a count
                    // <= 0 means the stream is finished.
                    if (count <= 0) {
                        mainScope.launch {
                            // Only notify if this stream is still the active one
                            if (inputStream === stream) listener.onCloseUnexpectedly("USB stream closed")
                        }
                        break
                    }
                    // For example, if read returns 7, only buffer[0..6] is copied. The buffer can
                    // be overwritten by the next read before the main scope runs onRead.
                    val bytes = buffer.copyOf(count)
                    // Chunks are posted one launch per read on the main scope, in the order they
                    // were read.
                    mainScope.launch { listener.onRead(bytes) }
                }
            } catch (e: IOException) {
                mainScope.launch {
                    // Only notify if this stream is still the active one
                    if (inputStream === stream) listener.onCloseUnexpectedly("USB read error: ${e.message}")
                }
            }
        }
    }

    private fun closeStreams() {
        // Each close has its own try, so one failure does not stop the rest from closing.
        try { inputStream?.close() } catch (e: IOException) { Log.w(TAG, "Failed to close input stream: ${e.message}") }
        try { outputStream?.close() } catch (e: IOException) { Log.w(TAG, "Failed to close output stream: ${e.message}") }
        try { accessoryPfd?.close() } catch (e: IOException) { Log.w(TAG, "Failed to close accessory pfd: ${e.message}") }
        // Clearing inputStream makes the old read loop's identity check fail, so closing on
        // purpose does not report an unexpected close.
        inputStream = null
        outputStream = null
        accessoryPfd = null
        unregisterDetachReceiver()
        // Also drops an unanswered permission request, so a late grant cannot open streams after
        // close.
        cancelPendingPermission()
    }

    // ---------------------------------------------------------------------------
    // Permission request via BroadcastReceiver and PendingIntent
    // ---------------------------------------------------------------------------

    private fun requestPermission(
        accessory: UsbAccessory,
        context: Context,
        usbManager: UsbManager,
        listener: UsbSocket.Listener
    ) {
        // Only one receiver and intent exist at a time; any earlier request is torn down first.
        cancelPendingPermission()
        // Mutable, so the system can add EXTRA_PERMISSION_GRANTED; explicit, as a mutable intent must be.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        val permissionIntent = PendingIntent.getBroadcast(
            context, 0, Intent(ACTION_USB_PERMISSION).setPackage(context.packageName), flags
        )
        // Kept so that cancelPendingPermission can cancel it later.
        pendingPermissionIntent = permissionIntent

        val receiver = PermissionReceiver(accessory) { granted ->
            cancelPendingPermission()
            // cancelPendingPermission runs first, which unregisters this receiver from inside its
            // own onReceive. A denial is reported through onOpen with a message.
            if (granted) openStreams(accessory, usbManager, listener) else listener.onOpen("USB permission denied")
        }
        permissionReceiver = receiver

        val filter = IntentFilter(ACTION_USB_PERMISSION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        else
            context.registerReceiver(receiver, filter)

        // The receiver is registered before this call so the system's reply cannot arrive unheard.
        usbManager.requestPermission(accessory, permissionIntent)
    }

    /**
     * Safe to call repeatedly: each field is cleared after use, so a second call does nothing.
     */
    private fun cancelPendingPermission() {
        permissionReceiver?.let {
            try {
                appContext.reactContext?.unregisterReceiver(it)
            } catch (_: Exception) {} // receiver may already be unregistered
            permissionReceiver = null
        }
        pendingPermissionIntent?.cancel()
        pendingPermissionIntent = null
    }

    private fun registerDetachReceiver(accessory: UsbAccessory, onDetach: () -> Unit) {
        // This keeps only one detach receiver registered, even across repeated opens.
        unregisterDetachReceiver()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                // Any other action is ignored. The accessory carried in the intent is not
                // compared.
                if (intent?.action != UsbManager.ACTION_USB_ACCESSORY_DETACHED) return
                onDetach()
            }
        }
        detachReceiver = receiver
        val filter = IntentFilter(UsbManager.ACTION_USB_ACCESSORY_DETACHED)
        // With no context the receiver is stored but never registered.
        val context = appContext.reactContext ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        else
            context.registerReceiver(receiver, filter)
    }

    private fun unregisterDetachReceiver() {
        detachReceiver?.let {
            try {
                appContext.reactContext?.unregisterReceiver(it)
            } catch (_: Exception) {} // receiver may already be unregistered
            detachReceiver = null
        }
    }

    // ---------------------------------------------------------------------------
    // Event emission to JS
    // ---------------------------------------------------------------------------

    private fun emitConnectionState(attached: Boolean) {
        sendEvent(EVENT_CONNECTION_STATE, Bundle().apply { putBoolean("attached", attached) })
    }

    private fun emitDeviceEvent(event: DeviceEvent) {
        // Raw data carries the first 12 serial number characters starting at index 40
        val rawData = IntArray(DeviceEventTransformer.PAYLOAD_SIZE)
        // SERIAL_OFFSET + SERIAL_LENGTH must not exceed PAYLOAD_SIZE, or this indexing throws. For
        // example, serial "ABC" writes 65, 66 and 67 from SERIAL_OFFSET onward, and every other
        // slot stays 0.
        event.serialNumber.take(DeviceEventTransformer.SERIAL_LENGTH).forEachIndexed { i, c -> rawData[DeviceEventTransformer.SERIAL_OFFSET + i] = c.code }

        // Strings pass through JSONObject.quote, so a status of a"b becomes "a\"b". Numbers are
        // inserted with their default toString.
        val json = """{"dateTime":${JSONObject.quote(event.dateTime)},"latitude":${event.latitude},"longitude":${event.longitude},"roadSpeed":${event.roadSpeed},"rpm":${event.rpm},"status":${JSONObject.quote(event.status)},"odometer":${event.odometer},"tripOdometer":${event.tripOdometer},"engineHours":${event.engineHours},"tripDuration":${event.tripDuration},"vehicleId":${JSONObject.quote(event.vehicleId)},"driverId":${JSONObject.quote(event.driverId)},"serialNumber":${JSONObject.quote(event.serialNumber)},"rawData":[${rawData.joinToString(",")}]}"""
        IoxStore.deliverToWebView(json)

        // The same event also goes to JavaScript as a Bundle. Numbers are widened to Double,
        // except tripDuration, which stays a Long, and rawData is not included.
        sendEvent(EVENT_DEVICE_EVENT, Bundle().apply {
            putString("dateTime", event.dateTime)
            putDouble("latitude", event.latitude.toDouble())
            putDouble("longitude", event.longitude.toDouble())
            putDouble("roadSpeed", event.roadSpeed.toDouble())
            putDouble("rpm", event.rpm.toDouble())
            putString("status", event.status)
            putDouble("odometer", event.odometer.toDouble())
            putDouble("tripOdometer", event.tripOdometer.toDouble())
            putDouble("engineHours", event.engineHours.toDouble())
            putLong("tripDuration", event.tripDuration)
            putString("vehicleId", event.vehicleId)
            putString("driverId", event.driverId)
            putString("serialNumber", event.serialNumber)
        })
    }

    // ---------------------------------------------------------------------------
    // Inner classes
    // ---------------------------------------------------------------------------

    private class PermissionReceiver(
        private val accessory: UsbAccessory,
        private val callback: (Boolean) -> Unit
    ) : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.d(TAG, "PermissionReceiver.onReceive() action=${intent?.action}")
            // Broadcasts with a null intent or another action are ignored, and the callback is not
            // called.
            if (intent == null || intent.action != ACTION_USB_PERMISSION) return
            // A missing extra counts as denied.
            val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
            Log.d(TAG, "PermissionReceiver: granted=$granted")
            callback(granted)
        }
    }

    // ---------------------------------------------------------------------------
    // Constants
    // ---------------------------------------------------------------------------

    private companion object {
        const val TAG = "IoxUsbModule"
        /**
         * Together with ACC_MODEL, this selects the accessory in socket.open and in
         * startListening.
         */
        const val ACC_MANUFACTURER = "Selralin"
        const val ACC_MODEL = "IOX USB"
        const val ACTION_USB_PERMISSION = "com.selralin.drive.action.USB_PERMISSION"
        /**
         * Sent from emitDeviceEvent; the value must stay equal to the name declared in Events.
         */
        const val EVENT_DEVICE_EVENT = "onDeviceEvent"
        const val EVENT_CONNECTION_STATE = "onConnectionState"
    }
}
