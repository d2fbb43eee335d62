/*
 * Stand-in for kotlin-stdlib helpers under the names the code uses, each a hand-over to the
 * stdlib: closeFinally, takeLast and plus, collectionSizeOrDefault, isBlank, coerceIn, copyTo,
 * removeSuffix; Signal is kotlinx's Mutex.
 */
package unnamed

import java.io.Closeable

object Closeables {
    /** Closes, adding a failure of close to the given cause as suppressed. */
    @JvmStatic
    fun closeFinally(closeable: Closeable?, cause: Throwable?) {
        if (closeable == null) return
        if (cause == null) closeable.close()
        else try {
            closeable.close()
        } catch (t: Throwable) {
            cause.addSuppressed(t)
        }
    }
}

object CollectionUtils {
    @JvmStatic
    fun <T> takeLast(list: List<T>, n: Int): List<T> = list.takeLast(n)

    @JvmStatic
    fun <T> concat(first: Collection<T>, second: Iterable<T>): List<T> = first + second
}

object ListUtils {
    @JvmStatic
    fun collectionSizeOrDefault(items: Iterable<*>, default: Int): Int = (items as? Collection<*>)?.size ?: default
}

object StringUtils2 {
    @JvmStatic
    fun isBlank(text: CharSequence): Boolean = text.isBlank()
}

object ClipboardData {
    @JvmStatic
    fun clamp(value: Int, min: Int, max: Int): Int = value.coerceIn(min, max)
}

/** A bag of outlined stdlib and Compose calls; r is closeFinally. */
object uj0 {
    @JvmStatic
    fun r(closeable: Closeable?, cause: Throwable?) = Closeables.closeFinally(closeable, cause)
}

/** A bag of outlined stdlib and Compose calls; o is InputStream.copyTo. */
object xu {
    @JvmStatic
    fun o(input: java.io.InputStream, output: java.io.OutputStream): Long = input.copyTo(output)
}

object StringUtils {
    @JvmStatic
    fun stripSuffix(text: String, suffix: String): String = text.removeSuffix(suffix)
}

/** kotlinx.coroutines.sync.Mutex under the name the code uses. */
class Signal {
    private val mutex = kotlinx.coroutines.sync.Mutex()

    suspend fun lock() = mutex.lock()

    fun unlock(owner: Any?) = mutex.unlock(owner)

    fun isLocked(): Boolean = mutex.isLocked
}
