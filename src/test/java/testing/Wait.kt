/*
 * Polls done for Robolectric tests, running the main looper's pending tasks between checks and
 * sleeping 10 ms so that other threads can post back.
 */
package testing

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Idles the main looper until done holds, for at most 10 s. */
fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    // done is checked once more after the deadline, so a condition met during the last idle still
    // passes.
    assertTrue(done())
}
