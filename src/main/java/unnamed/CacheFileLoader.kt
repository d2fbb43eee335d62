/*
 * Reads cached entries from a directory: JSON files paired with sibling .img files, and set
 * folders that hold a set.json. json and directory must be set before either load, and mutex
 * before countAsync, which holds the mutex while it counts on the IO dispatcher.
 */
package unnamed

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class CacheFileLoader(val variant: Byte) {

    @JvmField
    var json: Json? = null
    @JvmField
    var directory: File? = null
    @JvmField
    var session: ApiSession? = null
    var mutex: Signal? = null

    @Synchronized
    fun loadImageSets(): ArrayList<PictureItemWrapper> {
        // A null listing, from a non-directory or an I/O error, yields an empty result.
        val files = directory!!.listFiles(TempFileFilter(2)) ?: arrayOf()
        val pimg: ArrayList<PictureItemWrapper> = ArrayList()
        for (file in files.sortedWith(FileComparator(10))) {
            val img = File(
                directory,
                StringUtils.stripSuffix(file.name, ".json") + ".img"
            )
            val imgWrapper = if (img.exists()) {
                // A file whose text fails to read or decode is skipped, as is one with no .img
                // beside it.
                runCatching {
                    PictureItemWrapper(
                        json!!.decodeFromString(PictureItem.serializer(), file.readText()),
                        img
                    )
                }.getOrNull()
            } else null

            if (imgWrapper != null) pimg.add(imgWrapper)
        }
        return pimg
    }

    @Synchronized
    fun loadSets(): SetWrapper? {
        val files = directory!!.listFiles(TempFileFilter(0)) ?: arrayOf()
        // Returns the first folder, in comparator order, whose set.json decodes; later folders are
        // not read.
        for (file in files.sortedWith(FileComparator(9))) {
            val setWrapper = runCatching {
                SetWrapper(
                    file,
                    json!!.decodeFromString(
                        OddOneOutResponse.serializer(),
                        File(file, "set.json").readText()
                    )
                )
            }.getOrNull()

            if (setWrapper != null) return setWrapper
        }
        return null
    }

    suspend fun loadAll(): Int = countAsync()

    suspend fun countAsync(): Int {
        return countAsyncImpl(variant)
    }

    private suspend fun countAsyncImpl(kind: Byte): Int {
        val lock = mutex!!
        lock.lock()
        try {
            return withContext(
                Dispatchers.IO,
                CountBlock(this, null, (if (kind.toInt() == 0) 0 else 1).toByte())
            )
        } finally {
            lock.unlock(null)
        }
    }
}
