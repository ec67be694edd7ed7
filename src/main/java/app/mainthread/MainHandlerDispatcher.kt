package app.mainthread

import V8.N_2
import V8.u0_2

/**
 * Sealed, so every subclass must sit in this package and module.
 */
internal sealed class MainHandlerDispatcher : u0_2(), N_2
