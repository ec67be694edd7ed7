/*
 * Drives FaceCameraActivity the way a host app reaches it: Face.takeFace starts it from a plain
 * activity, and the started intent is then built with Robolectric. A stub licence server records
 * requests, CameraDevice.install adds a camera, and granted or denied permissions choose the path.
 * Each test reaches one branch: no camera, denied permission, refused licence, or the screen
 * chosen by the FaceConfig. After each test, the activity, the camera provider and the server are
 * shut down.
 */
package br.com.dalterio.facesdk.ui

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.camera.lifecycle.ProcessCameraProvider
import app.facecapture.FaceCaptureFragment
import app.facecapture.FaceCaptureFragment3
import attributes.FaceAttributes
import br.com.dalterio.facesdk.Face
import face.FaceCallback
import face.options.FaceConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.CameraDevice
import stubs.LicenseServer
import testing.click
import testing.dialog
import testing.title
import testing.waitUntil

@RunWith(RobolectricTestRunner::class)
class FaceCameraActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Started for every test instance; its requests list shows whether the licence check ran and
     * what it sent.
     */
    private val server = LicenseServer().serve(app)
    /**
     * The callback does nothing; the tests look only at dialogs, finishing and fragments.
     */
    private val callback = object : FaceCallback {
        override fun onFaceCapture(image: Bitmap, faceAttributes: FaceAttributes?) {}
        override fun onFaceDetected(faceAttributes: FaceAttributes) {}
    }
    private var controller: ActivityController<FaceCameraActivity>? = null

    @After
    fun stop() {
        // The controller is null when a test has already torn its activity down itself.
        controller?.pause()?.stop()?.destroy()
        // Unbinds every use case and waits for the shared camera provider to finish shutting down
        // before the next test.
        ProcessCameraProvider.getInstance(app).get().run { unbindAll(); shutdownAsync().get() }
        server.close()
    }

    private fun launch(config: FaceConfig = FaceConfig(licenseKey = "customer-key")): FaceCameraActivity {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        Face.takeFace(host, config, callback)
        // takeFace must have started FaceCameraActivity; the recorded intent is then used to build
        // that activity.
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(FaceCameraActivity::class.java.name, intent.component!!.className)
        controller = Robolectric.buildActivity(FaceCameraActivity::class.java, intent).setup()
        return controller!!.get()
    }

    @Test
    fun noCameraShowsItsDialogAndOkCloses() {
        // No CameraDevice is installed, so the activity finds no camera.
        val activity = launch()

        assertEquals("No camera found", dialog().title())
        dialog().click(AlertDialog.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deniedPermissionOffersTheSettingsAndOkCloses() {
        CameraDevice.install(app)
        val activity = launch()
        // The denial is delivered directly rather than through a system prompt.
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))

        assertEquals("Permissions denied", dialog().title())
        assertEquals("SETTINGS", dialog().getButton(AlertDialog.BUTTON_NEGATIVE).text.toString())
        dialog().click(AlertDialog.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
        // The licence server got no request, so the check never starts without the permission.
        assertEquals(emptyList<String>(), server.requests)
    }

    @Test
    fun refusedLicenceCloses() {
        CameraDevice.install(app)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val activity = launch()
        waitUntil { activity.isFinishing }

        // The one request sent carries the config's licence key as a JSON field.
        assertTrue(server.requests.single().contains("\"licenseKey\":\"customer-key\""))
        // No capture screen is added once the licence is refused.
        assertEquals(0, activity.supportFragmentManager.fragments.size)
    }

    @Test
    fun theConfigSelectsTheScreenBehindTheLicenceCheck() {
        CameraDevice.install(app)
        // The first screen's name is given as a string, while the other two come from their
        // classes.
        val screens = listOf(
            FaceConfig().apply { liveness.enabled = true; continuousCapture.enabled = true } to "FaceCaptureFragment2",
            FaceConfig().apply { continuousCapture.enabled = true } to FaceCaptureFragment3::class.java.simpleName,
            FaceConfig() to FaceCaptureFragment::class.java.simpleName,
        )
        for ((config, screen) in screens) {
            // Without the permission the activity waits before its licence check.
            val activity = launch(config)
            // Calls the private selectCameraFragment by reflection, skipping the permission and
            // licence steps, then idles the main looper so the fragment transaction completes.
            FaceCameraActivity::class.java.getDeclaredMethod("selectCameraFragment").apply { isAccessible = true }.invoke(activity)
            shadowOf(Looper.getMainLooper()).idle()

            assertEquals(screen, activity.supportFragmentManager.fragments.single().javaClass.simpleName)
            // Tears down this activity and clears controller, so stop() does not tear it down a
            // second time.
            controller!!.pause().stop().destroy()
            controller = null
        }
    }
}
