package attributes

import android.graphics.Rect

/**
 * What the face analyzer measured of a face: its share of the frame, size and inter-eye distance
 * in pixels, box, head angles in degrees, eye and smile probabilities and its mean brightness
 * (0..255).
 */
data class FaceAttributes(
    val faceProp: Float,
    val faceWidth: Int,
    val faceHeight: Int,
    val ied: Int,
    val bbox: Rect,
    val rollAngle: Float,
    val pitchAngle: Float,
    val yawAngle: Float,
    val leftEyeOpenProbability: Float,
    val rightEyeOpenProbability: Float,
    val smilingProbability: Float,
    val averageLightIntensity: Float
)
