/*
 * Declares a sealed base for main-thread coroutine dispatchers that also support Delay.
 */
package app.mainthread

import kotlinx.coroutines.Delay
import kotlinx.coroutines.MainCoroutineDispatcher

internal sealed class MainHandlerDispatcher : MainCoroutineDispatcher(), Delay
