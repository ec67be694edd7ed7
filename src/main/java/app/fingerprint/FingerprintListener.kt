package app.fingerprint

import android.graphics.Bitmap
import android.graphics.Rect

/**
 * What a host app hears from a fingerprint capture.
 */
interface FingerprintListener {
    fun onStatusChanged(state: EngineState)

    /**
     * The photo, then one image per finger unless only the photo was asked for; error says why
     * the fingers were not returned, or is null.
     */
    fun onFingerCapture(images: List<Bitmap>, error: String?)

    fun onFingerDetected(fingerRects: List<Rect>)
}
