package expo.modules.ioxusb

import android.util.Log

/**
 * Drives a Selralin IOX handshake sequence over a [UsbSocket] and hands
 * decoded device events off via a [Listener].
 *
 * Lifecycle:
 * - [start] attempts to open the USB device; [retry] re-attempts the open
 *   from [State.Idle] while a listener is still registered.
 * - On open success the client runs the handshake ([SYNC_MESSAGE] repeatedly
 *   until the hardware responds with the handshake bytes).
 * - Once handshaked, decoded [DeviceEvent]s are pushed to [Listener.onEvent].
 * - If the socket closes unexpectedly on an established session, the client
 *   reports [Listener.onDisconnected], returns to [State.Idle] and retries
 *   opening on its own.
 * - [stop] resets the client to [State.Idle], drops the listener and closes
 *   the socket.
 */
internal class SelralinIoxClient(
  private val socket: UsbSocket,
  private val transformer: DeviceEventTransformer,
  private val delayedRepeat: (delay: Long, action: () -> Unit) -> Unit,
) : UsbSocket.Listener {

  interface Listener {
    fun onConnected()
    fun onEvent(event: DeviceEvent)
    fun onError(message: String)
    fun onDisconnected()
  }

  sealed class State {
    object Idle : State()
    /** A single open attempt is in flight. */
    object Opening : State()
    /** Opened successfully, hasn't yet received the hardware handshake bytes. */
    object Syncing : State()
    /**
     * Hardware handshake received; waiting for the matching ACK.
     * [previouslyConnected] distinguishes a re-handshake of an already
     * connected session (silent) from the first handshake (announced via
     * [Listener.onConnected]).
     */
    class Handshaking(val previouslyConnected: Boolean) : State()
    /** Fully handshaked — events will be emitted to the listener. */
    object Connected : State()
  }

  private var state: State = State.Idle
  private var listener: Listener? = null

  fun getState(): State = state

  fun start(listener: Listener) {
    Log.d(TAG, "start() state=$state")
    // A second start while opening or connected is ignored, so the first listener stays
    // registered.
    if (state != State.Idle) return
    this.listener = listener
    state = State.Opening
    socket.open(this, requestPermissionOnFailure = true)
  }

  fun stop() {
    Log.d(TAG, "stop()")
    state = State.Idle
    listener = null
    socket.close()
  }

  /**
   * Re-attempts opening the USB device. Only retries from [State.Idle]
   * while a listener is registered; otherwise it is a no-op.
   * [requestPermission] is passed on to the socket's open call.
   */
  fun retry(requestPermission: Boolean = false) {
    Log.d(TAG, "retry() state=$state listenerNull=${listener == null} requestPermission=$requestPermission")
    if (state != State.Idle) return
    if (listener == null) return
    state = State.Opening
    // The open runs one tick later, so a stop() issued before then can still cancel it.
    delayedRepeat(1) {
      Log.d(TAG, "retry() delayed open, state=$state")
      // A stop() may have run in the meantime; only open if still wanted
      if (state == State.Opening && listener != null) {
        socket.open(this, requestPermissionOnFailure = requestPermission)
      }
    }
  }

  override fun onOpen(error: String?) {
    Log.d(TAG, "onOpen() error=$error")
    // A failed open leaves the client Idle and does not retry on its own; the caller must call
    // retry.
    if (error != null) {
      state = State.Idle
      listener?.onError(error)
      return
    }
    state = State.Syncing
    sendSync()
  }

  override fun onCloseUnexpectedly(error: String) {
    Log.d(TAG, "onCloseUnexpectedly() error=$error state=$state")
    // Only an established or handshaking session is torn down here; an Idle
    // or Opening client has nothing to report.
    if (state == State.Idle || state == State.Opening) return
    // Without a listener the state is left unchanged and no reconnect is attempted.
    val l = listener ?: return
    l.onDisconnected()
    // The socket is closed before going Idle so the following retry opens a fresh connection.
    socket.close()
    state = State.Idle
    // Retry sees Idle with a listener still set, so the open is always rescheduled here.
    retry(requestPermission = false)
  }

  override fun onRead(bytes: ByteArray) {
    when (val current = state) {
      is State.Syncing -> {
        // Any other frame while syncing is dropped; the repeating sync keeps prompting the
        // hardware.
        if (bytes contentEquals HANDSHAKE_BYTES) {
          state = State.Handshaking(previouslyConnected = false)
          socket.write(HANDSHAKE_CONFIRMATION)
        }
      }
      is State.Handshaking -> {
        if (bytes contentEquals ACK_BYTES) {
          state = State.Connected
          // A re-handshake of an already connected session returns to Connected without a second
          // onConnected.
          if (!current.previouslyConnected) {
            listener?.onConnected()
          }
        }
      }
      is State.Connected -> {
        // While connected, the hardware may re-handshake instead of sending
        // a Go Device Data frame.
        if (bytes contentEquals HANDSHAKE_BYTES) {
          state = State.Handshaking(previouslyConnected = true)
          socket.write(HANDSHAKE_CONFIRMATION)
        } else {
          // A null result means the frame could not be parsed; it is logged and skipped, not
          // treated as fatal.
          val deviceData = parseGoDeviceData(bytes)
          if (deviceData != null) {
            try {
              listener?.onEvent(transformer.transform(deviceData))
            } catch (e: IllegalArgumentException) {
              Log.w(TAG, "Failed to parse device event: ${e.message}")
            }
          } else {
            Log.w(TAG, "Ignoring malformed Go Device Data frame (${bytes.size} bytes)")
          }
        }
      }
      State.Idle, State.Opening -> return
    }
  }

  override fun onWriteError(error: String) {
    Log.e(TAG, "Write error: $error")
    // Tear down the broken connection, report the error and retry the open.
    socket.close()
    state = State.Idle
    listener?.onError(error)
    retry(requestPermission = false)
  }

  /**
   * Keeps re-sending the sync message while in [State.Syncing].
   */
  private fun sendSync() {
    // The loop ends itself once a handshake or a stop moves the state away from Syncing.
    if (state !is State.Syncing) return
    socket.write(SYNC_MESSAGE)
    delayedRepeat(1) {
      sendSync()
    }
  }

  companion object {
    private const val TAG = "SelralinIoxClient"
  }
}
