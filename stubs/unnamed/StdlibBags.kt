/*
 * Stand-in for the R8-merged helper bags the code calls (outlined kotlin-stdlib calls, plus the
 * Compose and text-range members that share a bag with them): closeFinally, takeLast and plus,
 * collectionSizeOrDefault, isBlank, coerceIn, removeSuffix and the rest each hand over to
 * the stdlib or to the Compose stand-ins; Signal is kotlinx's Mutex.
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

    @JvmStatic
    fun toItemList(items: Collection<*>): ItemList = ItemList(items.size).also { list -> items.forEach { list.add(it) } }
}

object ListUtils {
    @JvmStatic
    fun collectionSizeOrDefault(items: Iterable<*>, default: Int): Int = (items as? Collection<*>)?.size ?: default

    @JvmStatic
    fun sizeOrDefault(items: Iterable<*>, default: Int): Int = collectionSizeOrDefault(items, default)

    @JvmStatic
    fun <T> toListCopy(items: Iterable<T>): List<T> = items.toList()
}

typealias CollectionHelpers = ListUtils
typealias ListHelpers = ListUtils

object StringUtils2 {
    @JvmStatic
    fun isBlank(text: CharSequence): Boolean = text.isBlank()
}

object ClipboardData {
    @JvmStatic
    fun clamp(value: Int, min: Int, max: Int): Int = value.coerceIn(min, max)

    fun selectedText(value: TextValue) = ComposeCalls.selectedText(value)
}

object StringUtils {
    @JvmStatic
    fun stripSuffix(text: String, suffix: String): String = text.removeSuffix(suffix)

    /** TextRange.collapsed and max. */
    fun isCollapsed(range: Long) = TextRange.collapsed(range)

    fun end(range: Long) = maxOf((range shr 32).toInt(), range.toInt())
}

/** kotlinx.coroutines.sync.Mutex under the name the code uses. */
class Signal {
    private val mutex = kotlinx.coroutines.sync.Mutex()

    suspend fun lock() = mutex.lock()

    fun unlock(owner: Any?) = mutex.unlock(owner)

    fun isLocked(): Boolean = mutex.isLocked
}
