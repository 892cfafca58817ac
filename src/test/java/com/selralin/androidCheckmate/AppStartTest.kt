/*
 * Robolectric tests that start the app through TestApp and check the Expo host: the number of
 * modules, the current activity, the registered lifecycle callbacks, and a module function called
 * by name.
 */
package com.selralin.androidCheckmate

import android.app.Application
import android.content.Context
import android.hardware.camera2.CameraManager
import expo.modules.applifecycle.KeepPageVisible
import expo.modules.applifecycle.LaunchUrlRecorder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun theAppStartsWithEveryModuleAndItsListeners() {
        val app = RuntimeEnvironment.getApplication()
        val activity = TestApp.start().get()
        val modules = TestApp.host.appContext.moduleNames
        // These diagnostic prints only help read a failing run; the asserts below decide the
        // result.
        println("Started ${app.javaClass.name} and ${activity.javaClass.name} (finishing: ${activity.isFinishing}, content: ${activity.window.decorView.javaClass.simpleName})")
        println("The host created ${modules.size} modules: ${modules.joinToString()}")
        assertEquals(15, modules.size)
        assertTrue(TestApp.host.appContext.currentActivity === activity)
        // Application has no public getter for its registered callbacks, so the test reads its
        // private field through reflection.
        val callbacks = Application::class.java.getDeclaredField("mActivityLifecycleCallbacks")
            .apply { isAccessible = true }.get(app) as List<*>
        assertTrue(callbacks.contains(LaunchUrlRecorder))
        assertTrue(callbacks.any { it is KeepPageVisible })
    }

    @Test
    fun aModuleFunctionAnswersByName() {
        TestApp.start()
        // With no camera feature declared, the function answers false.
        assertEquals(false, TestApp.await(TestApp.call("ExpoCameraAvailability", "isAvailable")))

        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature("android.hardware.camera.any", true)
        // The feature alone still gives false, so the function also requires a camera listed by
        // CameraManager.
        assertEquals(false, TestApp.await(TestApp.call("ExpoCameraAvailability", "isAvailable")))
        val cameraManager = app.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        shadowOf(cameraManager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        // With both the feature and a registered camera, the answer becomes true.
        assertEquals(true, TestApp.await(TestApp.call("ExpoCameraAvailability", "isAvailable")))
    }
}
