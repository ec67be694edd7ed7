/*
 * Opens the fingerprint capture screen only after three checks run in order: camera hardware,
 * camera permission, then the license. If the permission is denied, a dialog offers a new request
 * or the app settings page; when the user comes back from settings, intentLauncher checks the
 * permission again. validateLicense skips online activation when the key matches the one saved in
 * "LicensePrefs" after an earlier success; otherwise it activates the key and saves it. Only a
 * valid license hides the loading view and shows CaptureFragment, and a failed license check
 * finishes the activity.
 */
package br.com.dalterio.fingerprintsdk.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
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
import fingerprint.capture.CaptureFragment
import dialog.DialogButton
import dialog.ErrorDialog
import license.LicenseActivator
import org.json.JSONObject
import sdk.LayoutIds
import sdk.SdkConfig
import sdk.ViewIds

class FingerprintCameraActivity : AppCompatActivity() {

    /**
     * Holds the bundle passed to onCreate. The fragment is added only when this is null, because a
     * recreated activity gets its fragments restored by the FragmentManager.
     */
    private var savedState: Bundle? = null
    private lateinit var intentLauncher: ActivityResultLauncher<Intent>
    private lateinit var loadingView: ProgressBar
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var editor: SharedPreferences.Editor
    private val licenseChecker = LicenseActivator()

    private fun validateLicense(){
        val licenseKey = SdkConfig.options.licenseKey
        // A blank or whitespace-only key ends the activity before any stored or online check.
        if (licenseKey.trim().isEmpty()) {
            Log.e(TAG, "License key not provided. Please provide one, if you don't have one, contact support https://www.sdk-vendor.example/contacts")
            finish()
            return
        }
        // Holds the key saved after the last successful activation, or an empty string if none was
        // saved.
        val reason = sharedPreferences.getString("licenseKey", "")
        if (reason == licenseKey) {
            Log.i(TAG, "License validated successfully!")
            // These blocks run in order: the loading view is hidden first, then the fragment
            // transaction is committed.
            runOnUiThread{ loadingView.visibility = View.GONE }
            runOnUiThread{ showCameraFragment() }
            return
        }

        licenseChecker.activate(this, licenseKey) { responseCode: Int?, body: String?, error: Throwable? ->
            if (responseCode != 200 && responseCode != 201) {
                // Removes every entry in LicensePrefs, so the next launch must activate online
                // again.
                clearLicenseKey()
                if (error != null) {
                    Log.e(TAG, error.message, error)
                }

                if (body != null) {
                    // The error body is parsed as a JSON object, and its "message" field is logged
                    // when present.
                    val bodyObject = JSONObject(body)
                    if (bodyObject.has("message")) {
                        val message = bodyObject.getString("message")
                        Log.e(TAG, message)
                    }
                }

                finish()
            } else {
                editor.putString("licenseKey", licenseKey)
                // commit() writes to storage synchronously, so the saved key is there for the
                // shortcut check on the next validateLicense call.
                editor.commit()
                Log.i(TAG, "License successfully activated!")

                runOnUiThread{ loadingView.visibility = View.GONE }
                runOnUiThread{ showCameraFragment() }
            }
        }
    }

    private fun clearLicenseKey(){
        editor.clear()
        editor.commit()
    }

    private fun hasCamera(context: Context): Boolean {
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
    }

    /**
     * Returns false at the first permission not granted; an empty array gives true.
     */
    private fun hasPermissions(context: Context, permissions: Array<String>): Boolean {
        for (permission in permissions){
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED){
                return false
            }
        }
        return true
    }

    private fun showCameraFragment() {
        try {
            if (savedState == null) {
                supportFragmentManager
                    .beginTransaction()
                    .replace(ViewIds.cameraContainer, CaptureFragment.newInstance())
                    .commit()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error when trying to navigate to CameraFragment", e)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.fingerprintCamera)

        supportActionBar?.hide()
        savedState = savedInstanceState
        loadingView = findViewById(ViewIds.loadingView)
        sharedPreferences = getSharedPreferences("LicensePrefs", MODE_PRIVATE)
        editor = sharedPreferences.edit()

        intentLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                // Runs when the user returns from the settings page, so the permission is read
                // again rather than taken from the earlier denial.
                if (!hasPermissions(this, CAMERA_PERMISSIONS)) {
                    ErrorDialog(
                        "No permissions found",
                        "This app needs camera permission.",
                        DialogButton("OK") { finish() }
                    ).show(this)
                }
                else {
                    validateLicense()
                }
            }

        // Checks run in order, camera hardware first; without a camera the only option is to close
        // the activity.
        if (!hasCamera(this)) {
            ErrorDialog(
                "No camera found",
                "No camera found on device.",
                DialogButton("OK") { finish() }
            ).show(this)
        }
        else if (!hasPermissions(this, CAMERA_PERMISSIONS)) {
            // Request code 1 is the value onRequestPermissionsResult matches.
            ActivityCompat.requestPermissions(this, CAMERA_PERMISSIONS, 1)
        }
        else {
            validateLicense()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1) {
            // An empty result, as from an interrupted request, counts as a denial; only index 0 is
            // checked because CAMERA is the only permission requested.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                validateLicense()
            } else {
                val alertBuilder: ErrorDialog
                // True means the user denied the permission but can still be asked again. False
                // usually follows a "don't ask again" denial, so the app settings page is offered
                // instead.
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.CAMERA
                    )
                ) {
                    alertBuilder = ErrorDialog(
                        "Permissions denied",
                        "Without camera permission the app is unable to capture photo. Are you sure you want to deny this permission?",
                        DialogButton("Re-try") {
                            // Starts the same request again with code 1, so its result comes back
                            // into this method.
                            ActivityCompat.requestPermissions(
                                this,
                                CAMERA_PERMISSIONS,
                                1
                            )
                        },
                        DialogButton("Leave") { finish() }
                    )
                } else {
                    alertBuilder = ErrorDialog(
                        "Permissions denied",
                        "Without camera permission the app is unable to capture photo. You can enable camera permission in app settings.",
                        DialogButton("Settings") {
                            val intent = Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            )
                            // A package URI naming this app opens its own details page in system
                            // settings.
                            val uri = Uri.fromParts(
                                "package",
                                this.packageName,
                                null
                            )
                            intent.data = uri
                            intentLauncher.launch(
                                intent
                            )
                        },
                        DialogButton("Leave") { finish() }
                    )
                }
                alertBuilder.show(this)
            }
        }
    }

    companion object {
        private val TAG: String = "FingerprintSDK/${FingerprintCameraActivity::class.java.simpleName}"
        /**
         * The only permission requested and checked by every permission path in this activity.
         */
        private val CAMERA_PERMISSIONS = arrayOf<String>(Manifest.permission.CAMERA)
    }
}
