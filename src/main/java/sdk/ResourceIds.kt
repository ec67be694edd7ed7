package sdk

/**
 * The SDK's resource ids under the names the screens use.
 */
object LayoutIds {
    val fingerprintCamera = R.layout.activity_fingerprint_camera
    val captureFragment = R.layout.fragment_capture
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
}

/** The one default font. */
object FontFamily {
    val defaultFont = R.font.default_font
}

/** The one default icon set. */
object IconFiles {
    val DEFAULT = R.drawable.ic_back
}
