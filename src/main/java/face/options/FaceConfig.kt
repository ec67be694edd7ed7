/*
 * Gathers every setting for the face capture screen into one object. It covers the license key,
 * camera preset, lens, image format, flash and font, plus nested groups for liveness, continuous
 * capture, detection, mask, texts and buttons. The defaults give a front camera at the very high
 * preset, producing JPEG with flash off.
 */
package face.options

import android.graphics.Color
import sdk.FaceIconIds
import sdk.FontFamily
import camera.CameraFacing
import camera.CameraSettings
import camera.ImageFormat

/**
 * Nested groups are val: backButton, for example, can be changed through its var fields but not
 * reassigned. Because copy() is shallow, a copied config shares its nested option objects with the
 * original. The switch camera and capture buttons keep the white default background, unlike the
 * transparent back button.
 */
data class FaceConfig(
    var licenseKey: String = "",
    var resolutionPreset: CameraSettings = CameraSettings.VERYHIGH,
    var lensDirection: CameraFacing = CameraFacing.FRONT,
    var imageFormat: ImageFormat = ImageFormat.JPEG,

    var flashEnabled: Boolean = false,
    var fontFamily: Int = FontFamily.defaultFont,

    val liveness: FaceLivenessDetectionOptions = FaceLivenessDetectionOptions(),
    val continuousCapture: FaceContinuousCaptureOptions = FaceContinuousCaptureOptions(),
    val faceDetection: FaceDetectionOptions = FaceDetectionOptions(),
    val mask: FaceMaskOptions = FaceMaskOptions(),

    val titleText: FaceTextOptions = FaceTextOptions(
        content = "Capturing Face",
        textColor = Color.WHITE,
        textSize = 20
    ),
    val loadingText: FaceTextOptions = FaceTextOptions(
        content = "Processing...",
        textColor = Color.WHITE
    ),
    val helpText: FaceTextOptions = FaceTextOptions(
        content = "Fit your face into the shape below",
        textColor = Color.WHITE
    ),
    val feedbackText: FaceFeedbackTextOptions = FaceFeedbackTextOptions(),

    val backButton: FaceButtonOptions = FaceButtonOptions(
        backgroundColor = Color.TRANSPARENT,
        iconOptions = FaceIconOptions(iconFile = FaceIconIds.backIcon, iconColor = Color.WHITE),
        labelOptions = FaceTextOptions(false, content = "Back", textColor = Color.WHITE)
    ),
    val flashButton: FaceFlashButtonOptions = FaceFlashButtonOptions(),
    val switchCameraButton: FaceButtonOptions = FaceButtonOptions(
        iconOptions = FaceIconOptions(iconFile = FaceIconIds.switchCameraIcon),
        labelOptions = FaceTextOptions(false, content = "Switch Camera")
    ),
    val captureButton: FaceButtonOptions = FaceButtonOptions(
        iconOptions = FaceIconOptions(iconFile = FaceIconIds.captureIcon),
        labelOptions = FaceTextOptions(false, content = "Capture")
    )
)
