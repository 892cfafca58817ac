/*
 * Fetches the active drivers from an external identity provider's content provider and hands them
 * to a JavaScript callback as JSON. handleJavascriptCall delegates to fetchActiveDrivers, which
 * takes the first URI from the PermissionHelper, calls the provider's getActiveDrivers method and
 * turns the returned Bundle into a Success or Failure for jsCallback. Exceptions thrown outside
 * the inner try become an OPENCAB_ERROR Failure at the entry point.
 */
package com.selralin.drive.modules.openCab

import android.os.Build
import android.os.Bundle
import android.util.Log
import com.selralin.mobile.sdk.Error
import com.selralin.mobile.sdk.models.enums.SelralinDriveError
import com.selralin.mobile.sdk.module.Failure
import com.selralin.mobile.sdk.module.ModuleFunction
import com.selralin.mobile.sdk.module.Result
import com.selralin.mobile.sdk.module.Success
import com.selralin.mobile.sdk.util.JsonUtil
import identity.PermissionHelper
import opencab.OpenCabModule
import org.opencabstandard.provider.IdentityContract

class GetActiveDriversFunction(
    module: OpenCabModule,
    @Transient val identityProvider: PermissionHelper?
) : ModuleFunction {
    override val module: OpenCabModule = module
    override val name: String = "getActiveDrivers"

    // Main function call to fetch Active Driver list string from identity provider module
    private fun fetchActiveDrivers(jsCallback: (Result<Success<String>, Failure>) -> Unit) {
        // A null provider throws here instead of reporting directly; handleJavascriptCall catches
        // it and passes its message on as an OPENCAB_ERROR Failure.
        val provider = identityProvider
            ?: throw UninitializedPropertyAccessException("lateinit property identityProvider has not been initialized")
        val packages = provider.getProviderUris()
        // With no provider URIs there is nothing to query, so the call fails early instead of
        // reaching packages.first(), which would throw on an empty list.
        if (packages.isEmpty()) {
            jsCallback(Failure(Error(SelralinDriveError.OPENCAB_ERROR, "Identity provider app not available")))
            return
        }

        val contentUri = packages.first()
        // Any exception from the cross-process call, including one from the non-null assertion on
        // the URI, is reported once and ends the method, so result below is either a Bundle or
        // null.
        val result: Bundle? = try {
            provider.context.contentResolver.call(contentUri!!, "getActiveDrivers", "0.3", null)}
        catch (e: Exception) {
            jsCallback(Failure(Error(SelralinDriveError.OPENCAB_ERROR, e.message)))
            Log.e(TAG, "Error in calling identity provider:" + e.message)
            return
        }

        val callBackResult: Result<Success<String>, Failure> = result.let { it ->
            when (it) {
                null -> {
                    Failure(Error(SelralinDriveError.OPENCAB_ERROR, "GetActiveDrivers returns null"))
                }

                else -> {
                    // The Bundle is filled in another process, so it needs a class loader that
                    // knows IdentityContract's Parcelable classes before its entries can be read.
                    it.classLoader = IdentityContract::class.java.classLoader
                    if (it.containsKey("activeDrivers")) {
                        // API 34 and newer use the typed lookup; older versions fall back to the
                        // deprecated unchecked overload.
                        val activeDrivers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            it.getParcelableArrayList("activeDrivers",
                                IdentityContract.Driver::class.java)
                        } else {
                            @Suppress("DEPRECATION")
                            it.getParcelableArrayList<IdentityContract.Driver>("activeDrivers")
                        }

                        // Log the first driver's username
                        val firstDriverUsername = activeDrivers?.firstOrNull()?.username
                        Log.d(TAG, "Successful fetch from getActiveDrivers  $firstDriverUsername")

                        // send activeDrivers list to callback
                        Success(JsonUtil.toJson(activeDrivers))
                    } else {
                        Failure(Error(SelralinDriveError.OPENCAB_ERROR, "Does not contain KEY_ACTIVE_DRIVERS to parse"))
                    }
                }
            }
        }
        jsCallback(callBackResult)
    }

    // Entry point for calls from JavaScript
    override fun handleJavascriptCall(args: String?, jsCallback: (Result<Success<String>, Failure>) -> Unit) {
        try {
            fetchActiveDrivers(jsCallback)
        } catch (e: Exception) {
            jsCallback(Failure(Error(SelralinDriveError.OPENCAB_ERROR, e.message)))
        }
    }

    companion object {
        private const val TAG = "GetActiveDriversFunction"
    }
}
