/*
 * A suspend lambda object whose invocation throws instead of doing work.
 */
package unnamed

class NoOpSuspendBlock : suspend () -> Unit {
    /** Invoking this block always fails with a NullPointerException. */
    override suspend fun invoke() {
        throw NullPointerException()
    }

}
