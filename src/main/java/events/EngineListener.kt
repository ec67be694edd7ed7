package events

/**
 * Receives the native engine's events: the capture result or the new engine state.
 */
fun interface EngineListener<T> {
    fun onEvent(value: T)
}
