package capture

/**
 * Which hand is captured. The native engine's capture mode is the ordinal.
 */
enum class HandType {
    LEFT_HAND_FINGERS,
    RIGHT_HAND_FINGERS,
    THUMBS
}
