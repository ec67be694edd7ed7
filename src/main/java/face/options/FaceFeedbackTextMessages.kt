/*
 * Holds the feedback strings shown during face capture, one mutable English default per condition.
 */
package face.options

/**
 * Being a data class, copy() can override selected messages while keeping every other default, and
 * instances compare by all fifteen strings.
 */
data class FaceFeedbackTextMessages(
    var noDetection: String = "No faces detected",
    var multipleFaces: String = "Multiple faces detected",
    var faceCentered: String = "Face centered. Do not move",
    var tooClose: String = "Move your face away",
    var tooFar: String = "Bring your face closer",
    var tooLeft: String = "Move your face to the right",
    var tooRight: String = "Move your face to the left",
    var tooUp: String = "Move your face down",
    var tooDown: String = "Move your face up",
    var invalidIED: String = "Invalid inter-eye distance",
    var faceAngleMisaligned: String = "Misaligned face angle",
    var closedEyes: String = "Open your eyes",
    var smiling: String = "Do not smile",
    var tooDark: String = "Too dark",
    var tooLight: String = "Too light"
)
