package expo.modules.opencab

/**
 * Singleton holder for the OpenCabModule instance.
 *
 * This allows BroadcastReceivers to reach the module instance and emit
 * events to JavaScript through it.
 */
object OpenCabModuleHolder {
    /**
     * Null until a module instance assigns itself; readers must handle null since broadcasts can
     * arrive before then.
     */
    var module: OpenCabModule? = null
}
