package com.selralin.androidCheckmate

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.opencabstandard.provider.HOSContract
import org.opencabstandard.provider.IdentityContract
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class OpenCabTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val hosUri = Uri.parse("content://com.selralin.androidCheckmate.org.opencabstandard.hos")
    private val hos03 = """{"KEY_HOS":{"manageAction":"fleetapp://opencab/manage","logoutAction":"","clocks":[
        {"label":"Drive","value":"5h","valueType":"duration","important":true,"limitsDrivingRange":true,"durationSeconds":18000},
        {"label":"Cycle","value":"40h","valueType":"clock?"}]},"KEY_TEAM_HOS":[{"clocks":[]}]}"""

    /** A client app calls the provider from its own thread. */
    private fun clientCall(method: String, version: String?): Future<Bundle> =
        Executors.newSingleThreadExecutor().submit<Bundle> { app.contentResolver.call(hosUri, method, version, null) }

    /** Plays the page: reads the request the provider put into it and answers through the module. */
    private fun pageAnswers(page: WebView, version: String, json: String) {
        val request = Regex("__rnOpenCabRequestHOS\\('${Regex.escape(version)}','([^']+)'\\)")
        val end = System.currentTimeMillis() + 5_000
        var callId: String? = null
        while (callId == null && System.currentTimeMillis() < end) {
            TestApp.idle()
            callId = TestApp.lastScript(page)?.let { request.find(it)?.groupValues?.get(1) }
            Thread.sleep(10)
        }
        TestApp.call("OpenCabModule", "deliverHosResponse", callId!!, json)
    }

    private fun startWithPage(): WebView {
        val page = TestApp.showPage(TestApp.start().get())
        TestApp.call("OpenCabModule", "captureWebView")
        return page
    }

    @Test
    fun getHos03AnswersParcelableStatusBuiltFromThePage() {
        val page = startWithPage()
        val answer = clientCall("getHOS", "0.3")
        pageAnswers(page, "0.3", hos03)
        val bundle = answer.get(5, TimeUnit.SECONDS).apply { classLoader = HOSContract::class.java.classLoader }
        assertEquals("0.3", bundle.getString("key_version"))
        @Suppress("DEPRECATION")
        val hos = bundle.getParcelable<HOSContract.HOSStatusV2>("hos")!!
        assertEquals("fleetapp://opencab/manage", hos.manageAction)
        assertEquals(null, hos.logoutAction)
        assertEquals(listOf("Drive", "Cycle"), hos.clocks.map { it.label })
        assertEquals(listOf(HOSContract.ClockV2.ValueType.DURATION, HOSContract.ClockV2.ValueType.STRING), hos.clocks.map { it.valueType })
        assertEquals(18000.0, hos.clocks[0].durationSeconds!!, 0.0)
        assertEquals(null, hos.clocks[1].durationSeconds)
        @Suppress("DEPRECATION")
        assertEquals(1, bundle.getParcelableArrayList<HOSContract.HOSStatusV2>("hos_team")!!.size)
    }

    @Test
    fun otherVersionsAnswerJsonStringsAndBadAnswersAnError() {
        val page = startWithPage()
        var answer = clientCall("getHOS", "0.4")
        pageAnswers(page, "0.4", """{"KEY_HOS":{"clocks":[]},"KEY_TEAM_HOS":"[]"}""")
        assertEquals("""{"clocks":[]}""", answer.get(5, TimeUnit.SECONDS).getString("hos"))

        answer = clientCall("getHOS", "0.5")
        pageAnswers(page, "0.5", """{"KEY_HOS":""}""")
        assertTrue(answer.get(5, TimeUnit.SECONDS).getString("hos")!!.contains("Tap to login"))

        answer = clientCall("getHOS", "0.6")
        pageAnswers(page, "0.6", "{not json")
        assertEquals("Failed to parse HOS data", answer.get(5, TimeUnit.SECONDS).getString("error"))

        answer = clientCall("getHOS", "0.3")
        pageAnswers(page, "0.3", """{"KEY_TEAM_HOS":[]}""")
        assertEquals("KEY_HOS missing in response", answer.get(5, TimeUnit.SECONDS).getString("error"))
    }

    @Test
    fun withoutAPageRefusedVersionsAndOtherMethods() {
        startWithPage()
        TestApp.call("OpenCabModule", "releaseWebView")
        assertTrue(clientCall("getHOS", "0.4").get(5, TimeUnit.SECONDS).getString("hos")!!.contains("Tap to login"))
        assertEquals("WebView unavailable or timed out", clientCall("getHOS", "0.3").get(5, TimeUnit.SECONDS).getString("error"))
        assertEquals("Version 0.2 not supported", clientCall("getHOS", "0.2").get(5, TimeUnit.SECONDS).getString("error"))
        assertEquals("Version null not supported", clientCall("getHOS", null).get(5, TimeUnit.SECONDS).getString("error"))
        assertTrue(clientCall("startNavigation", null).get(5, TimeUnit.SECONDS).getBoolean("navigation_result"))
        assertTrue(clientCall("endNavigation", null).get(5, TimeUnit.SECONDS).getBoolean("navigation_result"))
        assertEquals("Unrecognized method: other", clientCall("other", null).get(5, TimeUnit.SECONDS).getString("error"))
    }

    /** Plain stand-in for an OpenCab identity provider app. */
    class IdentityProviderStandIn : ContentProvider() {
        override fun call(method: String, arg: String?, extras: Bundle?) = Bundle().apply {
            when (method) {
                "getActiveDrivers" -> putParcelableArrayList("activeDrivers", arrayListOf(IdentityContract.Driver("amy", true), IdentityContract.Driver("bob", false)))
                "getLoginCredentials" -> putParcelableArrayList("all_login_credentials", arrayListOf(
                    IdentityContract.DriverSession("amy", IdentityContract.LoginCredentials("tok", "eld", "auth.example")),
                    IdentityContract.DriverSession("bob", null)))
            }
        }
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    @Test
    fun identityQueriesGoToTheProviderAppOrRejectWithoutOne() {
        TestApp.start()
        val missing = "Identity provider app not available"
        assertEquals(missing, TestApp.rejection(TestApp.call("OpenCabModule", "getActiveDrivers")))
        assertEquals(missing, TestApp.rejection(TestApp.call("OpenCabModule", "getLoginCredentials")))

        val authority = "com.example.eld.org.opencabstandard.identity"
        Robolectric.setupContentProvider(IdentityProviderStandIn::class.java, authority)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.eld"
            providers = arrayOf(ProviderInfo().apply { this.authority = authority; packageName = "com.example.eld"; name = IdentityProviderStandIn::class.java.name })
        })
        val drivers = JSONArray(TestApp.await(TestApp.call("OpenCabModule", "getActiveDrivers")) as String)
        assertEquals("""[{"username":"amy","driving":true},{"username":"bob","driving":false}]""", drivers.toString())
        val sessions = JSONArray(TestApp.await(TestApp.call("OpenCabModule", "getLoginCredentials")) as String)
        assertEquals("""[{"username":"amy","loginCredentials":{"token":"tok","provider":"eld","authority":"auth.example"}},{"username":"bob","loginCredentials":null}]""", sessions.toString())
    }

    @Test
    fun identityBroadcastsBecomeEventsAndTheAppCanMoveToTheBackground() {
        val activity = TestApp.start().get()
        for (action in listOf("org.opencabstandard.ACTION_DRIVER_LOGIN", "com.opencabstandard.ACTION_DRIVER_LOGOUT", "org.opencabstandard.ACTION_IDENTITY_INFORMATION_CHANGED")) {
            app.sendBroadcast(Intent(action))
        }
        TestApp.idle()
        expo.modules.opencab.IdentityChangedReceiver().onReceive(app, Intent("something.else"))
        assertEquals(listOf(3, 4, 5, 0), TestApp.events.filter { it.name == "onIdentityEvent" }.map { (it.body as Map<*, *>)["action"] })

        TestApp.call("OpenCabModule", "moveAppToBackground")
        assertTrue(ReflectionHelpers.getField<Boolean>(shadowOf(activity), "isTaskMovedToBack"))
    }
}
