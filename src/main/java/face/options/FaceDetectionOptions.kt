/*
 * Holds adjustable face-detection settings, each defaulted so a no-argument instance works.
 */
package face.options

data class FaceDetectionOptions(
    var enabled: Boolean = true,
    var autoCapture: Boolean = true,
    var multipleFacesEnabled: Boolean = false,
    var timeToCapture: Long = 3000,
    var maxFaceDetectionTime: Long = 60000,
    var scoreThreshold: Float = 0.5f
)
