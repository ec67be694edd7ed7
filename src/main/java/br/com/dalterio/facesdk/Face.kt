package br.com.dalterio.facesdk

import android.app.Activity
import android.content.Intent
import android.util.Log
import br.com.dalterio.facesdk.ui.FaceCameraActivity
import face.FaceCallback
import face.options.FaceConfig
import sdk.SdkSettings

abstract class Face {
    companion object {
        private val TAG = "FaceSDK/" + Face::class.java.simpleName

        /**
         * Failures are logged and never rethrown to the caller. A null activity skips the launch
         * without any error.
         */
        fun takeFace(activity: Activity?, config: FaceConfig, callback: FaceCallback) {
            try {
                // Stored before the activity starts, so the activity reads them from SdkSettings.
                SdkSettings.config = config
                SdkSettings.callback = callback

                activity?.startActivity(Intent(activity, FaceCameraActivity::class.java))
            } catch (e: Exception) {
                Log.e(TAG, "Error when trying to open the face capture", e)
            }
        }
    }
}
