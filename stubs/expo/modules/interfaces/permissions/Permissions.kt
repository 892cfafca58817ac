// Stand-in for Expo's permissions module: checks the app's runtime permissions and asks for the
// missing ones through the current activity, answering when the activity gets the result.
package expo.modules.interfaces.permissions

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager

enum class PermissionsStatus { GRANTED, DENIED, UNDETERMINED }

class PermissionsResponse(val status: PermissionsStatus)

fun interface PermissionsResponseListener {
    fun onResult(result: Map<String, PermissionsResponse>)
}

interface Permissions {
    fun hasGrantedPermissions(vararg permissions: String): Boolean
    fun askForPermissions(responseListener: PermissionsResponseListener, vararg permissions: String)

    class ForContext(private val context: Context, private val activity: () -> Activity?) : Permissions {
        override fun hasGrantedPermissions(vararg permissions: String) =
            permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

        override fun askForPermissions(responseListener: PermissionsResponseListener, vararg permissions: String) {
            val current = activity()
            if (current == null) {
                responseListener.onResult(permissions.associateWith { PermissionsResponse(PermissionsStatus.UNDETERMINED) })
                return
            }
            pending[REQUEST_CODE] = responseListener
            current.requestPermissions(arrayOf(*permissions), REQUEST_CODE)
        }

        companion object {
            const val REQUEST_CODE = 13
            private val pending = mutableMapOf<Int, PermissionsResponseListener>()

            /** Called by the ReactActivity with the answer to a request. */
            fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
                val listener = pending.remove(requestCode) ?: return
                listener.onResult(permissions.indices.associate { i ->
                    permissions[i] to PermissionsResponse(
                        if (grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED) PermissionsStatus.GRANTED else PermissionsStatus.DENIED
                    )
                })
            }
        }
    }
}
