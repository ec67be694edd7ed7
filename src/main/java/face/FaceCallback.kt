package face

import android.graphics.Bitmap
import attributes.FaceAttributes

/**
 * What a host app hears from a face capture.
 */
interface FaceCallback {
    /** The captured face, with its attributes when the liveness screen measured them. */
    fun onFaceCapture(image: Bitmap, faceAttributes: FaceAttributes?)

    /** Each analysed frame's attributes, on the liveness screen. */
    fun onFaceDetected(faceAttributes: FaceAttributes)
}
