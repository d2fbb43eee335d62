/*
 * The file filters and orders of the stores: by kind, 0 set folders, 1 odd staging folders,
 * 2 picture metadata, 3 picture and 4 sound downloads left over; order 9 by name (set-<ms> oldest
 * first), 10 by age and then name.
 */
package unnamed

import java.io.File
import java.io.FileFilter

class TempFileFilter(private val kind: Byte) : FileFilter {
    override fun accept(file: File): Boolean = when (kind.toInt()) {
        0 -> file.isDirectory && file.name.startsWith("set-")
        1 -> file.isDirectory && file.name.startsWith("tmp-")
        2 -> file.isFile && file.name.endsWith(".json")
        else -> file.isFile && file.name.endsWith(".tmp")
    }
}

class FileComparator(private val kind: Byte) : Comparator<File> {
    override fun compare(a: File, b: File): Int =
        if (kind.toInt() == 9) a.name.compareTo(b.name)
        else compareValuesBy(a, b, { it.lastModified() }, { it.name })
}
