package face.options

import android.graphics.Color
import resources.FaceIconIds
import resources.FontFamily
import camera.CameraFacing
import camera.CameraSettings
import camera.ImageFormat

/**
 * Default arguments are evaluated on each construction, so every config gets its own nested option
 * objects. copy() is shallow, though, so a copied config shares them, and mutating one changes
 * both. The back button overrides the white background with transparent. The switch-camera and
 * capture buttons keep FaceButtonOptions' defaults apart from icon and label.
 */
data class FaceConfig(
    var licenseKey: String = "",
    var resolutionPreset: CameraSettings = CameraSettings.VERYHIGH,
    var lensDirection: CameraFacing = CameraFacing.FRONT,
    var imageFormat: ImageFormat = ImageFormat.JPEG,

    var flashEnabled: Boolean = false,
    var fontFamily: Int = FontFamily.defaultFont,

    val liveness: LivenessOptions = LivenessOptions(),
    val continuousCapture: FaceContinuousCaptureOptions = FaceContinuousCaptureOptions(),
    val faceDetection: FaceDetectionOptions = FaceDetectionOptions(),
    val mask: MaskOptions = MaskOptions(),

    val titleText: LabelOptions = LabelOptions(
        content = "Capturing Face",
        textColor = Color.WHITE,
        textSize = 20
    ),
    val loadingText: LabelOptions = LabelOptions(
        content = "Processing...",
        textColor = Color.WHITE
    ),
    val helpText: LabelOptions = LabelOptions(
        content = "Fit your face into the shape below",
        textColor = Color.WHITE
    ),
    val feedbackText: FeedbackTextOptions = FeedbackTextOptions(),

    val backButton: FaceButtonOptions = FaceButtonOptions(
        backgroundColor = Color.TRANSPARENT,
        iconOptions = IconOptions(iconFile = FaceIconIds.backIcon, iconColor = Color.WHITE),
        labelOptions = LabelOptions(false, content = "Back", textColor = Color.WHITE)
    ),
    val flashButton: FlashButtonOptions = FlashButtonOptions(),
    val switchCameraButton: FaceButtonOptions = FaceButtonOptions(
        iconOptions = IconOptions(iconFile = FaceIconIds.switchCameraIcon),
        labelOptions = LabelOptions(false, content = "Switch Camera")
    ),
    val captureButton: FaceButtonOptions = FaceButtonOptions(
        iconOptions = IconOptions(iconFile = FaceIconIds.captureIcon),
        labelOptions = LabelOptions(false, content = "Capture")
    )
)
