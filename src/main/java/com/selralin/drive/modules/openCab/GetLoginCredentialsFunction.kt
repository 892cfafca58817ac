/*
 * Fetches all login credentials from an external identity provider's content provider and returns
 * them to a JavaScript callback as JSON built from IdentityContract.DriverSession objects.
 * handleJavascriptCall wraps fetchLoginCredentials, which queries the first provider URI from the
 * PermissionHelper with the getLoginCredentials method, reads the all_login_credentials list from
 * the returned Bundle and reports a Success or Failure; any exception escaping the inner try
 * becomes an OPENCAB_ERROR Failure.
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

class GetLoginCredentialsFunction(
    module: OpenCabModule,
    @Transient val identityProvider: PermissionHelper?
) : ModuleFunction {
    override val module: OpenCabModule = module
    override val name: String = "getLoginCredentials"

    // Main function call to fetch login credential string from identity provider module
    private fun fetchLoginCredentials(jsCallback: (Result<Success<String>, Failure>) -> Unit) {
        // A null identityProvider throws here; the exception's message reaches JavaScript through
        // the catch in handleJavascriptCall.
        val provider = identityProvider
            ?: throw UninitializedPropertyAccessException("lateinit property identityProvider has not been initialized")
        val packages = provider.getProviderUris()
        // Failing early here keeps packages.first() from throwing on an empty list.
        if(packages.isEmpty()){
            jsCallback(Failure(Error(SelralinDriveError.OPENCAB_ERROR, "Identity provider app not available")))
            return
        }

        val contentUri = packages.first()
        // Provider errors, and a null first URI failing the non-null assertion, are reported and
        // end the call, so afterward result is a Bundle or null.
        val result: Bundle? = try {
            provider.context.contentResolver.call(contentUri!!, "getLoginCredentials", "0.3", null)}
        catch (e: Exception) {
            jsCallback(Failure(Error(SelralinDriveError.OPENCAB_ERROR, e.message)))
            Log.e(TAG, "Error in calling identity provider:" + e.message)
            return
        }

        val callBackResult: Result<Success<String>, Failure> = result.let{
            when (it) {
                null -> {
                    Failure(Error(SelralinDriveError.OPENCAB_ERROR, "GetLoginCredentials returns null"))
                }
                else -> {
                    // Needed so the Bundle, filled in another process, can unparcel DriverSession
                    // objects.
                    it.classLoader = IdentityContract::class.java.classLoader
                    // A Bundle without this key is a Failure, while a present key whose list reads
                    // as null is still passed to JsonUtil as a Success.
                    if (it.containsKey("all_login_credentials")) {
                        // Typed lookup on API 34 and up, deprecated untyped lookup below.
                        val loginCredentials = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            it.getParcelableArrayList("all_login_credentials",
                                IdentityContract.DriverSession::class.java)
                        } else {
                            @Suppress("DEPRECATION")
                            it.getParcelableArrayList<IdentityContract.DriverSession>("all_login_credentials")
                        }

                        Log.d(TAG, "Successful fetch from getLoginCredentials")

                        // Send login credentials list to callback
                        Success(JsonUtil.toJson(loginCredentials))
                    } else {
                        Failure(Error(SelralinDriveError.OPENCAB_ERROR, "Does not contain KEY_LOGIN_CREDENTIALS to parse"))
                    }
                }
            }
        }
        jsCallback(callBackResult)
    }

    // Entry point for calls from JavaScript
    override fun handleJavascriptCall(args: String?, jsCallback: (Result<Success<String>, Failure>) -> Unit) {
        try {
            fetchLoginCredentials(jsCallback)
        } catch (e: Exception) {
            jsCallback(Failure(Error(SelralinDriveError.OPENCAB_ERROR, e.message)))
        }
    }

    companion object {
        private const val TAG = "GetLoginCredentialsFunction"
    }
}
