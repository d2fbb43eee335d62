/*
 * The app's helper bag: result boxing for the state machines (also reached as Helpers), the
 * application container for a context, and the notices the receivers and the ring service post.
 */
package unnamed

import android.content.Context
import org.belreza.weckruf.WeckrufApp

object ResultUtils {
    /** Throws the exception of a boxed failure; any other value passes. */
    @JvmStatic
    fun throwOnFailure(result: Any?) {
        if (result is Failure) throw result.exception
    }

    @JvmStatic
    fun checkResult(result: Any?) = throwOnFailure(result)

    @JvmStatic
    fun createFailure(exception: Throwable): Any = Failure(exception)

    @JvmStatic
    fun failureOf(exception: Throwable): Any = Failure(exception)

    @JvmStatic
    fun forContext(context: Context): WeckrufApp = context.applicationContext as WeckrufApp
}

typealias Helpers = ResultUtils
