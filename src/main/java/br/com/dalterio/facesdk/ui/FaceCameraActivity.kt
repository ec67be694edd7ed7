/*
 * Shows a face capture screen only after three checks pass in order: the device has a camera, the
 * camera permission is granted, and the license activates. onCreate runs the camera and permission
 * checks. A missing permission is requested, and onRequestPermissionsResult or the settings-screen
 * result callback checks it again before calling extractFace. extractFace activates the license
 * and, on success, hides the progress bar and shows one of three capture fragments chosen from
 * SdkSettings. Failure paths either show an error dialog whose button finishes the activity or
 * finish it directly.
 */
package br.com.dalterio.facesdk.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.facecapture.FaceCaptureFragment
import app.facecapture.FaceCaptureFragment2
import app.facecapture.FaceCaptureFragment3
import dialog.DialogButton
import dialog.ErrorDialog
import license.LicenseActivator
import sdk.R
import sdk.SdkSettings

class FaceCameraActivity : AppCompatActivity() {

    /**
     * Registered in onCreate, as the Activity Result API requires before the activity starts; it
     * is used only to open the app's settings screen.
     */
    private lateinit var intentActivityResultLauncher: ActivityResultLauncher<Intent>

    private lateinit var progressBar: ProgressBar

    /**
     * Non-null only when the activity is being recreated; selectCameraFragment then adds no
     * fragment, so the one the fragment manager restores is kept.
     */
    private var savedState: Bundle? = null

    /**
     * Selects the camera fragment to show, depending on the SDK settings.
     */
    private fun selectCameraFragment() {
        // When both modes are enabled, liveness wins over continuous capture.
        val fragment = when {
            SdkSettings.config.liveness.enabled -> FaceCaptureFragment2.create()
            SdkSettings.config.continuousCapture.enabled -> FaceCaptureFragment3.newInstance()
            else -> FaceCaptureFragment.newInstance()
        }
        try {
            if (savedState == null) {
                supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commit()
            }
        } catch (e: Exception) {
            // A failure, such as a commit after the state was saved, is logged and closes the
            // activity.
            Log.e(TAG, e.message, e)
            finish()
        }
    }

    private fun extractFace() {
        val sdkLicense = LicenseActivator()

        // An activation the server accepts (200 or 201) is success; anything else closes the
        // activity. View and fragment work is posted with runOnUiThread, so this callback need not
        // arrive on the main thread.
        sdkLicense.activate(this, SdkSettings.config.licenseKey) { code, _, _ ->
            if (code == 200 || code == 201) {
                // These two posts run in this order, so the progress bar is already hidden when
                // the fragment transaction starts.
                runOnUiThread {
                    progressBar.visibility = View.GONE
                }
                runOnUiThread {
                    selectCameraFragment()
                }
            } else {
                // No dialog is shown here; a code such as 403 or 500 simply closes the activity.
                finish()
            }
        }
    }

    /**
     * True for any camera the system reports, whether front, back or external.
     */
    private fun hasCamera(context: Context) =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)

    /**
     * True when no listed permission is denied, so an empty array gives true; with CAMERA granted,
     * CAMERA_PERMISSIONS gives true.
     */
    private fun hasPermissions(context: Context, permissions: Array<String>) =
        permissions.none { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_facecamera)
        supportActionBar?.hide()

        savedState = savedInstanceState
        progressBar = findViewById(R.id.progress_circular)

        intentActivityResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // The result code is ignored; however the user leaves the settings screen, the
            // permission is checked again here.
            if (!hasPermissions(this, CAMERA_PERMISSIONS)) {

                ErrorDialog(
                    title = "No permissions found",
                    message = getString(R.string.error_permission),
                    positiveButton = DialogButton("OK") {
                        finish()
                    }
                ).show(this)
            } else {
                // use the camera fragment
                extractFace()
            }
        }

        // The camera is checked first, so a device without one never shows the permission prompt.
        if (!hasCamera(this)) {

            ErrorDialog(
                title = "No camera found",
                message = "No camera found on device.",
                positiveButton = DialogButton("OK") {
                    finish()
                }
            ).show(this)

        } else if (!hasPermissions(this, CAMERA_PERMISSIONS)) {

            // The answer arrives in onRequestPermissionsResult under PERMISSION_CODE_CAMERA.
            ActivityCompat.requestPermissions(this, CAMERA_PERMISSIONS, PERMISSION_CODE_CAMERA)

        } else {

            extractFace()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_CODE_CAMERA) {

            // Android delivers empty results when the request is interrupted. Only the first entry
            // is read because CAMERA_PERMISSIONS holds a single permission.
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {

                val errorDialog = when {

                    // This is true after an ordinary denial and false after the user chose not to
                    // be asked again, so the else branch covers a permanent denial.
                    ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) -> {

                        ErrorDialog(
                            title = "Permissions denied",
                            message = getString(R.string.error_permission_denied),
                            positiveButton = DialogButton("I'M SURE") {
                                finish()
                            },
                            negativeButton = DialogButton("RE-TRY") {
                                // Retrying sends the answer back into this method, so the user can
                                // loop through the prompt until they grant or give up.
                                ActivityCompat.requestPermissions(
                                    this,
                                    CAMERA_PERMISSIONS,
                                    PERMISSION_CODE_CAMERA
                                )
                            }
                        )
                    }

                    else -> {
                        ErrorDialog(
                            title = "Permissions denied",
                            message = getString(R.string.error_permission_denied_permanently),
                            positiveButton = DialogButton("OK") {
                                finish()
                            },
                            negativeButton = DialogButton("SETTINGS") {
                                // Opens this app's page in system settings, the only place a
                                // permanently denied permission can be granted; the launcher
                                // callback checks the permission again on return.
                                val intent = Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts(
                                        "package",
                                        packageName,
                                        null
                                    )
                                )
                                intentActivityResultLauncher.launch(intent)
                            }
                        )
                    }
                }
                errorDialog.show(this)

            } else {
                extractFace()
            }
        }
    }

    companion object {
        private val TAG = "FaceSDK/" + FaceCameraActivity::class.java.simpleName
        private val CAMERA_PERMISSIONS = arrayOf(Manifest.permission.CAMERA)
        /**
         * Ties the requestPermissions calls to the matching branch in onRequestPermissionsResult.
         */
        private const val PERMISSION_CODE_CAMERA = 1
    }
}
