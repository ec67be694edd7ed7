/*
 * Repeated frame capture settings, off by default, up to 20 frames.
 */
package face.options

data class FaceContinuousCaptureOptions(
    var enabled: Boolean = false,
    var timeToCapture: Long = 1000,
    var maxNumberFrames: Int = 20
)
