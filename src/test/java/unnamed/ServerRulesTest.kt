/*
 * Tests what the picture and sound stores accept from the data served through the rule, and how
 * the sound store orders, counts and removes sounds and builds authorized requests. Before each
 * test the rule's block rewrites its data directory, regenerating the pictures and trimming the
 * sound folder. Each test then loads through the app and checks both the files written to the
 * store's directory and the requests the server recorded.
 */
package unnamed

import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.belreza.weckruf.StandInRule
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerRulesTest {
    // Pictures: sides 240 x 240, 239 x 400 and 400 x 239, and a name with a dot. Sounds: one
    // good, one empty, one whose name has a '/'.
    @get:Rule
    val rule = StandInRule { data ->
        File(data, "pictures").deleteRecursively()
        for ((name, size) in listOf("square" to (240 to 240), "narrow" to (239 to 400), "low" to (400 to 239), "a.b" to (300 to 300)))
            ImageIO.write(BufferedImage(size.first, size.second, BufferedImage.TYPE_INT_RGB), "png", File(data, "pictures/$name.png").apply { parentFile!!.mkdirs() })
        val sounds = File(data, "sounds")
        // Everything but bell.wav and drum.wav is deleted, so the refresh sees exactly bell.wav,
        // sub/drum.wav and the empty.wav written below.
        sounds.listFiles()!!.filter { it.name != "bell.wav" && it.name != "drum.wav" }.forEach { it.delete() }
        File(sounds, "drum.wav").renameTo(File(sounds, "sub/drum.wav").apply { parentFile!!.mkdirs() })
        File(sounds, "empty.wav").writeBytes(ByteArray(0))
    }

    @Test
    fun aPictureNeedsBothSidesOf240AndANameWithoutDotOrSlash() {
        val pictures = rule.app.pictures
        // Only square qualifies: narrow and low each have a side below 240 and a.b has a dot in
        // its name, so one picture is stored and a.b is never requested.
        assertEquals(1, runBlocking { pictures.loadAll() })
        assertEquals(listOf("square.img", "square.json"), pictures.directory!!.list()!!.sorted())
        assertFalse(rule.server.requests.any { it.contains("a.b") })
    }

    @Test
    fun aSoundNeedsContentAndANameWithoutSlash() {
        val sounds = rule.app.sounds
        // Only bell counts: empty.wav has no content and sub/drum.wav has a slash in its name, so
        // the state reports 1.
        assertEquals(1, runBlocking { sounds.refresh() })
        assertEquals(listOf("bell.json", "bell.mp3"), sounds.directory.list()!!.sorted())
        assertEquals(1, sounds.state.getValue())
        assertFalse(rule.server.requests.any { it.contains("sub/") })
    }
}

@RunWith(RobolectricTestRunner::class)
class SoundStoreTest {
    @get:Rule
    val rule = StandInRule()

    @Test
    fun givesUnplayedSoundsOldestFirstAndRemovesThem() {
        val sounds = rule.app.sounds
        // On the unmodified data refresh finds 8 sounds; nextUnplayed returns the oldest sound
        // whose id is not in the given set, with a uri to its mp3 file.
        assertEquals(8, runBlocking { sounds.refresh() })
        val stored = sounds.currentRingtones()
        val first = sounds.nextUnplayed(emptySet<Int>())!!
        assertEquals(stored[0].id, first.ringtone.id)
        assertEquals(File(sounds.directory, stored[0].name + ".mp3").path, first.uri.path)
        assertEquals(stored[1].id, sounds.nextUnplayed(linkedSetOf(stored[0].id))!!.ringtone.id)
        // 8 stored minus 2 played leaves 6.
        assertEquals(6, sounds.countUnplayed(linkedSetOf(stored[0].id, stored[1].id)))

        // remove deletes the sound's json file and lowers the state from 8 to 7; with every id
        // marked played nothing is returned.
        sounds.remove(stored[0].id)
        assertEquals(7, sounds.state.getValue())
        assertFalse(File(sounds.directory, stored[0].name + ".json").exists())
        assertNull(sounds.nextUnplayed(stored.map { it.id }.toSet()))
    }

    @Test
    fun aTokenSettingGoesAsBearerToken() {
        val sounds = rule.app.sounds
        fun header() = Request.Builder().url(sounds.buildUrl("/x")).apply { sounds.authorize(this) }.build().header("Authorization")
        assertNull(header())
        // No Authorization header is added until api_token is written to the settings preferences.
        rule.app.getSharedPreferences("settings", 0).edit().putString("api_token", "t0k").commit()
        assertEquals("Bearer t0k", header())
    }
}
