/*
 * Stand-in for kotlin.Result's internals and the stdlib's outlined throws under the names the code
 * uses: Failure is the boxed failure (kotlin.Result.Failure), Outcome the box/exceptionOrNull pair,
 * ErrorThrower (also Failures) error() and the exhaustive-when throw, ErrorUtils the lateinit throw.
 */
package unnamed

class Failure(@JvmField val exception: Throwable)

object Outcome {
    /** The raw value of a runCatching, as Result.box keeps it; nothing to do here. */
    @JvmStatic
    fun box(result: Any?): Any? = result

    @JvmStatic
    fun exceptionOrNull(result: Any?): Throwable? = (result as? Failure)?.exception
}

object ErrorThrower {
    @JvmStatic
    fun fail(message: String): Nothing = throw IllegalStateException(message)

    @JvmStatic
    fun illegalState(message: String): Nothing = throw IllegalStateException(message)

    @JvmStatic
    fun failUnexpected(): Nothing = throw NoWhenBranchMatchedException()
}

typealias Failures = ErrorThrower

object ErrorUtils {
    @JvmStatic
    fun throwUninitialized(name: String): Nothing =
        throw UninitializedPropertyAccessException("lateinit property $name has not been initialized")
}
