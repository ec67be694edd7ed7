/*
 * Stand-in for ML Kit's input image (ML Kit is not served by any registry here): only the members
 * the face analyzer calls.
 */
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(internal val bitmap: Bitmap, val rotationDegrees: Int) {
    val width: Int get() = bitmap.width
    val height: Int get() = bitmap.height

    companion object {
        /**
         * Keeps any rotation, whereas ML Kit throws IllegalArgumentException for a rotation other
         * than 0, 90, 180 or 270.
         */
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int) = InputImage(bitmap, rotationDegrees)
    }
}
