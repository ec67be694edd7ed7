/*
 * Launches fingerprint capture. takeFingerprint stores the config and listener in the shared
 * SdkConfig object, then starts FingerprintCameraActivity. Any exception is logged instead of
 * being thrown to the caller.
 */
package br.com.dalterio.fingerprintsdk

import sdk.SdkConfig
import app.fingerprint.FingerprintListener
import android.content.Context
import android.content.Intent
import android.util.Log
import app.fingerprint.FingerprintConfig
import br.com.dalterio.fingerprintsdk.ui.FingerprintCameraActivity

abstract class Fingerprint {
    companion object {
        private val TAG: String = Fingerprint::class.java.simpleName
        private fun getTag(): String {
            return "FingerprintSDK/$TAG"
        }

        fun takeFingerprint(
            packageContext: Context?,
            config: FingerprintConfig,
            listener: FingerprintListener
        ) {
            try {
                // Both values are stored before the activity is started, so they are in place when
                // it launches.
                SdkConfig.options = config
                SdkConfig.callback = listener

                val fingerprintActivityIntent =
                    Intent(packageContext, FingerprintCameraActivity::class.java)
                // A null context skips the launch silently, but SdkConfig has still been updated.
                packageContext?.startActivity(fingerprintActivityIntent)
            } catch (e: Exception) {
                Log.e(getTag(), "Error when trying to navigate to CameraFragment", e)
            }
        }
    }
}
