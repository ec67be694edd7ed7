/*
 * Robolectric tests of the fingerprint camera screen's startup paths, each launched the way a host
 * app launches it: Fingerprint.takeFingerprint on a plain activity, then the intent it started
 * rebuilt into FingerprintCameraActivity. A stub license server is created with each test instance
 * and closed after each test, and its recorded requests show whether the screen asked for
 * activation. Tests that need a camera install the stub CameraDevice, and some grant CAMERA,
 * before launching, because the screen checks both during setup.
 */
package br.com.dalterio.fingerprintsdk.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Rect
import androidx.appcompat.app.AlertDialog
import app.fingerprint.EngineState
import app.fingerprint.FingerprintConfig
import app.fingerprint.FingerprintListener
import br.com.dalterio.fingerprintsdk.Fingerprint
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
import testing.click
import testing.dialog
import testing.title
import testing.waitUntil
import stubs.LicenseServer

@RunWith(RobolectricTestRunner::class)
class FingerprintCameraActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = LicenseServer().serve(app)
    /**
     * Every event is ignored, since these tests check only dialogs, finishing and server traffic.
     */
    private val listener = object : FingerprintListener {
        override fun onStatusChanged(state: EngineState) {}
        override fun onFingerCapture(images: List<Bitmap>, error: String?) {}
        override fun onFingerDetected(fingerRects: List<Rect>) {}
    }

    @After
    fun stop() = server.close()

    /**
     * The screen is built from the intent that takeFingerprint actually started, so config and key
     * reach it as they would from a host app. The assertion fails early if another activity was
     * started. The key defaults to a non-blank value so that the launch gets past the blank-key
     * check.
     */
    private fun launch(key: String = "customer-key"): ActivityController<FingerprintCameraActivity> {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        Fingerprint.takeFingerprint(host, FingerprintConfig(licenseKey = key), listener)
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(FingerprintCameraActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(FingerprintCameraActivity::class.java, intent).setup()
    }

    @Test
    fun noCameraShowsItsDialogAndOkCloses() {
        // No CameraDevice is installed here, so the screen finds no camera.
        val activity = launch().get()

        assertEquals("No camera found", dialog().title())
        dialog().click(AlertDialog.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deniedPermissionShowsItsDialogAndLeaveCloses() {
        CameraDevice.install(app)
        val activity = launch().get()
        // With a camera but no granted permission, setup requests CAMERA.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])

        // The denial is delivered to the screen directly.
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))

        assertEquals("Permissions denied", dialog().title())
        assertEquals("Settings", dialog().getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        dialog().click(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(activity.isFinishing)
        // A denied permission closes the screen before any license request is sent.
        assertEquals(emptyList<String>(), server.requests)
    }

    @Test
    fun refusedLicenceClearsTheStoredKeyAndCloses() {
        CameraDevice.install(app)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // An older key is stored first, so the test shows that a refusal removes whatever key is
        // stored and not only the new one.
        val prefs = app.getSharedPreferences("LicensePrefs", Context.MODE_PRIVATE)
        prefs.edit().putString("licenseKey", "an-older-key").commit()

        val activity = launch().get()
        // The server's answer arrives while the test is running, so the test polls until the
        // screen finishes.
        waitUntil { activity.isFinishing }

        // Exactly one activation request is sent, and it carries the config's key rather than the
        // stored one.
        assertTrue(server.requests.single().contains("\"licenseKey\":\"customer-key\""))
        assertEquals(emptyMap<String, Any>(), prefs.all)
        // No fragment was added, so the capture UI never appeared.
        assertEquals(0, activity.supportFragmentManager.fragments.size)
    }

    @Test
    fun blankKeyClosesWithoutAsking() {
        CameraDevice.install(app)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)

        // A key of only spaces counts as blank: the screen finishes during setup and sends no
        // request.
        assertTrue(launch("  ").get().isFinishing)
        assertEquals(emptyList<String>(), server.requests)
    }
}
