package camera

/** The camera a face capture opens. */
enum class CameraFacing {
    FRONT,
    BACK
}

/** The capture resolution: 240p, 480p, 720p, 1080p, 2160p, or the camera's highest. */
enum class CameraSettings {
    LOW,
    MEDIUM,
    HIGH,
    VERYHIGH,
    ULTRAHIGH,
    MAX
}

/** How a captured face is encoded. */
enum class ImageFormat {
    JPEG,
    PNG
}

/** The mask's shape. MaskFormatView reads the ordinal from its layout attribute. */
enum class MaskFormat {
    ELLIPSE,
    SQUARE,
    FACE
}
