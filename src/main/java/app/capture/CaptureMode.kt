package app.capture

/**
 * What the fingerprint capture returns: the photo alone, or the photo and one image per finger.
 */
enum class CaptureMode {
    CAPTURE_AND_SEGMENTATION,
    ONLY_CAPTURE
}
