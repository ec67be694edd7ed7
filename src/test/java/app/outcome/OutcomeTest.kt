/*
 * Checks how Outcome encodes three results in one value: a success is the value itself, a failure
 * is one shared marker, and a closed result wraps its cause. The predicates and getCloseCause tell
 * them apart, and equality of closed results follows their cause.
 */
package app.outcome

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class OutcomeTest {
    private val factory = Outcome.factory

    @Test
    fun successFailedAndClosedAreToldApart() {
        val value = factory.success("frame")
        val failed = factory.failed()
        val cause = IllegalStateException("closed")
        val closed = factory.closed(cause)

        // success returns its argument unchanged, and even null counts as a success.
        assertEquals("frame", value)
        assertTrue(Outcome.isSuccess(value))
        assertTrue(Outcome.isSuccess(factory.success(null)))
        assertFalse(Outcome.isClosed(value))

        assertFalse(Outcome.isSuccess(failed))
        assertFalse(Outcome.isClosed(failed))
        // A plain failure carries no cause.
        assertNull(Outcome.getCloseCause(failed))

        assertFalse(Outcome.isSuccess(closed))
        assertTrue(Outcome.isClosed(closed))
        assertSame(cause, Outcome.getCloseCause(closed))
    }

    @Test
    fun failuresShareOneInstanceAndClosedCompareByCause() {
        val cause = RuntimeException()
        assertSame(factory.failed(), factory.failed())
        assertSame(Outcome.getFailed(), factory.failed())
        assertEquals(factory.closed(cause), factory.closed(cause))
        // Two closed results differ when their causes are different objects, even of the same
        // type.
        assertFalse(factory.closed(cause) == factory.closed(RuntimeException()))
        assertEquals(factory.closed(null), factory.closed(null))
    }
}
