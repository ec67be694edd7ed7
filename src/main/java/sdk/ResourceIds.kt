package sdk

/**
 * The SDK's resource ids under the names the screens use.
 */
object LayoutIds {
    val fingerprintCamera = R.layout.activity_fingerprint_camera
    val captureFragment = R.layout.fragment_capture
    val fragmentFaceCapture = R.layout.fragment_face_capture
    val maskFormatView = R.layout.layout_mask_format_view
}

object ViewIds {
    val cameraContainer = R.id.camera_container
    val loadingView = R.id.loading_view
    val cameraPreview = R.id.camera_preview
    val fingerEllipse = R.id.finger_ellipse
    val distanceIndicator = R.id.distance_indicator
    val fingerprintHeader = R.id.fingerprint_header
    val fingerprintFooter = R.id.fingerprint_footer
    val helpText = R.id.help_text
    val btnBack = R.id.btn_back
    val tvTooClose = R.id.tv_too_close
    val tvTooFar = R.id.tv_too_far
    val tvHelpText = R.id.tv_help_text
    val countdown = R.id.countdown
    val flashingScreenAnimationView = R.id.flashing_screen_animation_view
    val maskFormatView = R.id.mask_format_view
    val graphicOverlay = R.id.graphic_overlay
    val tvScreenTitle = R.id.tv_screen_title
    val tvLoading = R.id.tv_loading
    val tvFeedbackMessage = R.id.tv_feedback_message
    val btnFlash = R.id.btn_flash
    val btnSwitchCamera = R.id.btn_switch_camera
    val btnCapture = R.id.btn_capture
    val ivBackgroundColor = R.id.iv_background_color
    val ivMaskFormat = R.id.iv_mask_format
    val ivMaskFormatProgressAnimation = R.id.iv_mask_format_progress_animation
}

object StyleableIds {
    val maskFormatView = R.styleable.MaskFormatView
    val maskFormat = R.styleable.MaskFormatView_maskFormat
    val backgroundColor = R.styleable.MaskFormatView_backgroundColor
    val frameColor = R.styleable.MaskFormatView_frameColor
    val frameAnimatorColor = R.styleable.MaskFormatView_frameAnimatorColor
    val errorColor = R.styleable.MaskFormatView_errorColor
    val animationDuration = R.styleable.MaskFormatView_animationDuration
}

/** The one default font. */
object FontFamily {
    val defaultFont = R.font.default_font
}

/** The one default icon set. */
object IconFiles {
    val DEFAULT = R.drawable.ic_back
}

object FaceIconIds {
    val defaultIcon = IconFiles.DEFAULT
    val backIcon = R.drawable.ic_back
    val switchCameraIcon = R.drawable.ic_switch_camera
    val captureIcon = R.drawable.ic_capture
    val flashOnIcon = R.drawable.ic_flash_on
    val flashOffIcon = R.drawable.ic_flash_off
    val ellipseBackground = R.drawable.mask_ellipse_background
    val ellipseFrame = R.drawable.mask_ellipse_frame
    val ellipseProgress = R.drawable.mask_ellipse_progress
    val squareBackground = R.drawable.mask_square_background
    val squareFrame = R.drawable.mask_square_frame
    val squareProgress = R.drawable.mask_square_progress
    val defaultBackground = R.drawable.mask_face_background
    val defaultFrame = R.drawable.mask_face_frame
    val defaultProgress = R.drawable.mask_face_progress
}
