/*
 * Fills the picture and odd-one-out stores from the local server through their loadAll, then
 * checks how the stored files are read back. A picture counts only if its JSON decodes and its
 * .img file exists. loadSets takes the first folder, in name order, whose set.json exists and
 * decodes as a set.
 */
package unnamed

import java.io.File
import kotlinx.coroutines.runBlocking
import org.belreza.weckruf.StandInRule
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CacheFileLoaderTest {
    @get:Rule
    val rule = StandInRule()

    @Test
    fun loadsTheStoredPicturesAndTheFirstUsableSetSkippingBrokenFiles() {
        val app = rule.app
        // loadAll returns counts: 5 pictures and 1 set.
        assertEquals(listOf(5, 1), runBlocking { listOf(app.pictures.loadAll(), app.odd.loadAll()) })
        val pictures = app.pictures.loadImageSets()
        assertEquals(5, pictures.size)
        // Each picture file is its item's name plus ".img" and is not empty.
        assertTrue(pictures.all { it.file.name == it.item.name + ".img" && it.file.length() > 0 })

        // Breaking the first picture's JSON and deleting the second's image leaves exactly the
        // other three.
        File(app.pictures.directory, pictures[0].item.name + ".json").writeText("{")
        File(app.pictures.directory, pictures[1].item.name + ".img").delete()
        assertEquals(pictures.drop(2).map { it.item.name }, app.pictures.loadImageSets().map { it.item.name })

        // Folders that sort first: one without set.json, one whose set.json doesn't decode.
        File(app.odd.directory, "set-0").mkdirs()
        // "[]" is a JSON array, not a set object, so this folder fails to decode.
        File(app.odd.directory, "set-1").apply { mkdirs() }.resolve("set.json").writeText("[]")
        val set = app.odd.loadSets()!!
        // The set found is from a folder that sorts after both broken ones.
        assertTrue(set.folder.name > "set-1")
        assertEquals(8, set.set.primary.size)
    }
}
