/*
 * Runs coroutines on MainThreadHandler's main dispatcher under Robolectric's shadowed main looper,
 * which runs posted work only when the test idles it. This makes the order of dispatch, delay and
 * timeout visible step by step. The last case checks the immediate variant and the dispatcher
 * names.
 */
package app.mainthread

import android.os.Looper
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.coroutines.EmptyCoroutineContext

@RunWith(RobolectricTestRunner::class)
class MainThreadHandlerTest {
    private val dispatcher = MainThreadHandler.mainDispatcher!!
    private val looper = shadowOf(Looper.getMainLooper())

    @Test
    fun coroutinesRunOnTheMainLooperAfterTheirDelay() {
        val steps = mutableListOf<String>()
        GlobalScope.launch(dispatcher) {
            steps += "start on main: ${Looper.myLooper() == Looper.getMainLooper()}"
            delay(1000)
            steps += "after delay"
        }
        // Launching only posts to the looper, so nothing has run yet.
        assertEquals(emptyList<String>(), steps)
        looper.idle()
        assertEquals(listOf("start on main: true"), steps)
        // 999 ms is one short of the delay, so the coroutine stays suspended.
        looper.idleFor(Duration.ofMillis(999))
        assertEquals(1, steps.size)
        looper.idleFor(Duration.ofMillis(1))
        assertEquals("after delay", steps.last())
    }

    @Test
    fun timeoutsFireOnTheLooperAndCancelledDelaysAreRemoved() {
        var result: String? = "unset"
        GlobalScope.launch(dispatcher) { result = withTimeoutOrNull(500) { delay(2000); "late" } }
        looper.idle()
        // At 500 ms the timeout cancels the block, and withTimeoutOrNull gives null.
        looper.idleFor(Duration.ofMillis(500))
        assertNull(result)
        // Idling past the 2000 ms delay must not resume the cancelled block or change the result.
        looper.idleFor(Duration.ofMillis(2000))
        assertNull(result)
    }

    @Test
    fun immediateDispatchesOnlyOffTheMainLooper() {
        // Asking the immediate dispatcher for its immediate variant returns the same object.
        assertSame(dispatcher.immediate, dispatcher.immediate.immediate)
        // The test runs on the main looper's thread, so only the immediate dispatcher skips the
        // dispatch.
        assertTrue(dispatcher.isDispatchNeeded(EmptyCoroutineContext))
        assertFalse(dispatcher.immediate.isDispatchNeeded(EmptyCoroutineContext))
        val named = MainThreadHandler.createDispatcher(MainThreadHandler.createHandler(Looper.getMainLooper(), false), "main")
        // toString is the name passed to createDispatcher, with .immediate appended for the
        // immediate variant.
        assertEquals("main", named.toString())
        assertEquals("main.immediate", named.immediate.toString())
    }
}
