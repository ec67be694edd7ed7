package app.mainthread

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlin.coroutines.CoroutineContext

/**
 * Runs coroutines on the handler's looper; the immediate form runs in place when already there.
 */
internal class HandlerDispatcher(
    private val handler: Handler,
    private val name: String? = null,
    private val invokeImmediately: Boolean = false,
) : MainHandlerDispatcher() {
    override val immediate: HandlerDispatcher =
        if (invokeImmediately) this else HandlerDispatcher(handler, name, true)

    override fun isDispatchNeeded(context: CoroutineContext): Boolean =
        !invokeImmediately || Looper.myLooper() != handler.looper

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        handler.post(block)
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) {
        val block = Runnable { with(continuation) { resumeUndispatched(Unit) } }
        handler.postDelayed(block, timeMillis)
        continuation.invokeOnCancellation { handler.removeCallbacks(block) }
    }

    override fun invokeOnTimeout(timeMillis: Long, block: Runnable, context: CoroutineContext): DisposableHandle {
        handler.postDelayed(block, timeMillis)
        return DisposableHandle { handler.removeCallbacks(block) }
    }

    override fun toString(): String =
        (name ?: handler.toString()) + if (invokeImmediately) ".immediate" else ""
}
