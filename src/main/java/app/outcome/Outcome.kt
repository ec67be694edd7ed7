/*
 * Results are plain values: a success is the value itself, while a failure is a FailedOutcome or a
 * ClosedOutcome carrying an optional cause. The factory builds these, and the companion helpers
 * classify them.
 */
package app.outcome

abstract class Outcome {
    open class FailedOutcome {
        override fun toString(): String {
            return "Failed"
        }
    }

    /**
     * Equality and hash use only the cause, so two ClosedOutcome(null) instances are equal.
     */
    class ClosedOutcome(val cause: Throwable?) : FailedOutcome() {
        override fun equals(other: Any?): Boolean {
            return other is ClosedOutcome && cause == other.cause
        }

        override fun hashCode(): Int {
            return cause?.hashCode() ?: 0
        }

        override fun toString(): String {
            return "Closed($cause)"
        }
    }

    class OutcomeFactory {
        fun success(o: Any?): Any? {
            return wrap(o)
        }

        fun failed(): Any? {
            return wrap(getFailed())
        }

        fun closed(cause: Throwable?): Any? {
            return wrap(ClosedOutcome(cause))
        }
    }

    companion object {
        private val failed = FailedOutcome()
        val factory = OutcomeFactory()

        fun getFailed(): FailedOutcome = failed

        fun wrap(o: Any?): Any? = o

        fun getCloseCause(o: Any?): Throwable? {
            return if (o is ClosedOutcome) o.cause else null
        }

        fun isClosed(o: Any?): Boolean = o is ClosedOutcome

        /**
         * Null counts as success; a ClosedOutcome never does, since it extends FailedOutcome.
         */
        fun isSuccess(o: Any?): Boolean = o !is FailedOutcome
    }
}
