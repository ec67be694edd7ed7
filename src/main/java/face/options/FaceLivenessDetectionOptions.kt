/*
 * Holds the tunable settings for face liveness detection, with detection and debug both off by
 * default.
 */
package face.options

/**
 * Every field is a var with a default, so it can be built with no arguments and changed field by
 * field; nothing here checks that ranges stay ordered, such as minFaceProp 0.1 below maxFaceProp
 * 0.4.
 */
data class FaceLivenessDetectionOptions(
    var enabled: Boolean = false,
    var debug: Boolean = false,
    var timeToCapture: Long = 3000,
    var maxFaceDetectionTime: Long = 60000,
    var minFaceProp: Float = 0.1f,
    var maxFaceProp: Float = 0.4f,
    var minFaceWidth: Int = 150,
    var minFaceHeight: Int = 150,
    var ied: Int = 90,
    var bboxPad: Int = 20,
    var faceDetectionThresh: Float = 0.5f,
    var rollThresh: Float = 4.0f,
    var pitchThresh: Float = 4.0f,
    var yawThresh: Float = 4.0f,
    var closedEyesThresh: Float = 0.7f,
    var smilingThresh: Float = 0.7f,
    var tooDarkThresh: Int = 50,
    var tooLightThresh: Int = 170,
    var faceCentralizationThresh: Float = 0.05f,
)
