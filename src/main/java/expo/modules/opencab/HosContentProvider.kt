/*
 * Answers calls from other apps for hours-of-service data, where nearly all the work is done by
 * call() and the standard query, insert, update, delete and getType entry points return null or
 * zero. A getHOS call picks a path from the version string in arg. Version 0.3 gets JSON from
 * OpenCabStore.requestHOS and turns it into HOSContract.HOSStatusV2 parcelables. Other versions
 * pass the KEY_HOS text through as strings, with a built-in login prompt when no data comes back.
 * Navigation calls only acknowledge.
 */
package expo.modules.opencab

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.util.Log
import org.json.JSONObject
import org.opencabstandard.provider.HOSContract

class HosContentProvider : ContentProvider() {

    companion object {
        private const val LOG_TAG = "HosContentProvider"
        private const val DEFAULT_HOS_LABEL = "Hours of Service"
        private const val DEFAULT_HOS_VALUE = "Tap to login"
        /**
         * This and MANAGE_ACTION are inserted into the default payload as the clock's logout and
         * manage deep links.
         */
        private const val LOGOUT_ACTION = "fleetapp://opencab/logout"
        private const val MANAGE_ACTION = "fleetapp://opencab/manage"
    }

    /**
     * Data is served only through call(), so the cursor and row-based operations report nothing
     * found and zero rows changed.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun getType(uri: Uri): String? = null

    /**
     * Returning true reports a successful start; there is no state to set up.
     */
    override fun onCreate(): Boolean = true

    /**
     * Handles OpenCAB method-based calls.
     *
     * Supported methods:
     *   - "getHOS"          → requestHOS(version), delivered via contract key bundles;
     *                         version 0.2 or a missing version is rejected
     *   - "startNavigation" → always succeeds, returns navigation_result=true
     *   - "endNavigation"   → always succeeds, returns navigation_result=true
     *
     * getHOS responses carry the requested version in key_version.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        val response = Bundle()

        Log.d(LOG_TAG, "call: method=$method version=$arg")

        when (method) {
            "getHOS" -> {
                // The version is echoed before it is checked, so error responses also carry it,
                // including a null value when arg is missing.
                response.putString("key_version", arg)

                // For example, arg "0.3" takes the parcelable path, "0.4" or "1.0" take the string
                // path, and "0.2" or null get an error.
                if (arg != null && arg != "0.2") {
                    if (arg == "0.3") {
                        handleGetHosDataV3(response, arg)
                    } else {
                        handleGetHosData(response, arg)
                    }
                } else {
                    response.putString("error", "Version $arg not supported")
                }
            }

            "startNavigation", "endNavigation" -> {
                response.putBoolean("navigation_result", true)
            }

            else -> {
                Log.w(LOG_TAG, "Unrecognized method: $method")
                response.putString("error", "Unrecognized method: $method")
            }
        }

        return response
    }

    private fun handleGetHosDataV3(response: Bundle, version: String) {
        // A null or empty result is treated as no data, which becomes an error here, unlike the
        // string path.
        val hosJson = OpenCabStore.requestHOS(version)

        Log.d(LOG_TAG, "handleGetHosDataV3: version=$version hosJson=${hosJson?.take(300)}")

        if (!hosJson.isNullOrEmpty()) {
            try {
                val jsonObj = JSONObject(hosJson)
                // optJSONObject yields null when KEY_HOS is absent or is not a JSON object, so a
                // string-valued KEY_HOS ends in the error branch below.
                val keyHosObj = jsonObj.optJSONObject("KEY_HOS")
                val keyTeamHosArr = jsonObj.optJSONArray("KEY_TEAM_HOS")

                if (keyHosObj != null) {
                    response.putParcelable("hos", jsonToHosStatusV2(keyHosObj))
                    
                    // hos_team is added only for a non-empty array, so an empty team leaves the
                    // key out entirely.
                    if (keyTeamHosArr != null && keyTeamHosArr.length() > 0) {
                        val teamList = ArrayList<HOSContract.HOSStatusV2>()
                        for (i in 0 until keyTeamHosArr.length()) {
                            // getJSONObject throws if an element is not an object; the catch then
                            // adds an error while the "hos" parcelable already put stays in the
                            // bundle.
                            teamList.add(jsonToHosStatusV2(keyTeamHosArr.getJSONObject(i)))
                        }
                        response.putParcelableArrayList("hos_team", teamList)
                    }
                    Log.d(LOG_TAG, "HOS v0.3 data delivered to Eleos successfully")
                } else {
                    Log.w(LOG_TAG, "KEY_HOS object missing in 0.3 response")
                    response.putString("error", "KEY_HOS missing in response")
                }
            } catch (e: Exception) {
                Log.e(LOG_TAG, "Failed to parse HOS v0.3 JSON: ${e.message}")
                response.putString("error", "Failed to parse HOS data")
            }
        } else {
            Log.w(LOG_TAG, "requestHOS timed out or WebView unavailable")
            response.putString("error", "WebView unavailable or timed out")
        }
    }

    private fun jsonToHosStatusV2(obj: JSONObject): HOSContract.HOSStatusV2 {
        val hosV2 = HOSContract.HOSStatusV2()
        
        // optString returns "" for a missing key, so takeIf skips the setter and the HOSStatusV2
        // default is kept.
        obj.optString("manageAction").takeIf { it.isNotEmpty() }?.let { hosV2.setManageAction(it) }
        obj.optString("logoutAction").takeIf { it.isNotEmpty() }?.let { hosV2.setLogoutAction(it) }

        val clocksArr = obj.optJSONArray("clocks")
        if (clocksArr != null) {
            val clocksList = ArrayList<HOSContract.ClockV2>()
            for (i in 0 until clocksArr.length()) {
                val clockObj = clocksArr.getJSONObject(i)
                val clockV2 = HOSContract.ClockV2()
                
                clockV2.setLabel(clockObj.optString("label", ""))
                clockV2.setValue(clockObj.optString("value", ""))
                clockV2.setImportant(clockObj.optBoolean("important", false))
                clockV2.setLimitsDrivingRange(clockObj.optBoolean("limitsDrivingRange", false))
                
                // isNull is true both for a missing key and for JSON null, such as the default
                // payload's "durationSeconds":null, so the setter runs only for a real value.
                if (!clockObj.isNull("durationSeconds")) {
                    clockV2.setDurationSeconds(clockObj.optDouble("durationSeconds"))
                }
                
                // Uppercasing lets "string" match STRING, and any name valueOf rejects, such as
                // "clock", falls back to STRING.
                val valueTypeStr = clockObj.optString("valueType", "STRING").uppercase()
                val valueType = try {
                    HOSContract.ClockV2.ValueType.valueOf(valueTypeStr)
                } catch (e: Exception) {
                    HOSContract.ClockV2.ValueType.STRING
                }
                clockV2.setValueType(valueType)
                clocksList.add(clockV2)
            }
            hosV2.setClocks(clocksList)
        }
        
        return hosV2
    }

    private fun handleGetHosData(response: Bundle, version: String) {
        val hosJson = OpenCabStore.requestHOS(version)

        Log.d(LOG_TAG, "handleGetHosData: version=$version hosJson=${hosJson?.take(300)}")

        if (!hosJson.isNullOrEmpty()) {
            try {
                val jsonObj = JSONObject(hosJson)
                // optString gives "" when KEY_HOS is missing, and a non-string value comes back as
                // its JSON text.
                val keyHos = jsonObj.optString("KEY_HOS")
                val keyTeamHos = jsonObj.optString("KEY_TEAM_HOS", "")

                Log.d(LOG_TAG, "parsed KEY_HOS length=${keyHos.length} KEY_TEAM_HOS length=${keyTeamHos.length}")
                Log.d(LOG_TAG, "KEY_HOS=${keyHos.take(300)}")

                // On this path an empty KEY_HOS produces the login prompt rather than an error.
                if (keyHos.isNotEmpty()) {
                    response.putString("hos", keyHos)
                    if (keyTeamHos.isNotEmpty()) {
                        response.putString("hos_team", keyTeamHos)
                    }
                    Log.d(LOG_TAG, "HOS data delivered to Eleos successfully")
                } else {
                    Log.w(LOG_TAG, "KEY_HOS was empty, using default response")
                    applyDefaultResponse(response)
                }
            } catch (e: Exception) {
                // A malformed payload gets an error and no default, so the caller can tell bad
                // data apart from missing data.
                Log.e(LOG_TAG, "Failed to parse HOS JSON: ${e.message}")
                response.putString("error", "Failed to parse HOS data")
            }
        } else {
            Log.w(LOG_TAG, "requestHOS timed out or WebView unavailable, using default response")
            applyDefaultResponse(response)
        }
    }

    private fun applyDefaultResponse(response: Bundle) {
        // The default is one clock marked important that shows the "Tap to login" text, plus
        // manage and logout actions and an empty username.
        response.putString(
            "hos",
            "{\"clocks\":[{\"label\":\"$DEFAULT_HOS_LABEL\",\"value\":\"$DEFAULT_HOS_VALUE\",\"valueType\":\"STRING\",\"limitsDrivingRange\":false,\"important\":true,\"durationSeconds\":null}],\"manageAction\":\"$MANAGE_ACTION\",\"logoutAction\":\"$LOGOUT_ACTION\",\"username\":\"\"}"
        )
        // An empty teamHosData list, so callers always receive a hos_team value alongside the
        // default hos.
        response.putString("hos_team", "{\"teamHosData\":[]}")
    }
}
