package app.fingerprint

/**
 * The capture engine's state. The native engine reports it as the ordinal.
 */
enum class EngineState {
    STOPPED,
    OK,
    TOO_CLOSE,
    TOO_FAR
}
