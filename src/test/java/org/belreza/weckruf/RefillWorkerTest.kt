/*
 * Runs the WorkManager work named "refill" against StandInRule's local server and checks what the
 * stores keep and how the work ends. runEnqueued's map gives the results for that name; judging by
 * the asserts, its list has one entry per attempt. A full run stores 8 sounds, 5 pictures and one
 * odd-one-out set, and a second run makes no requests. Server errors give retries and then a
 * failure. A bad base URL or an unusable set fails the work outright.
 */
package org.belreza.weckruf

import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RefillWorkerTest {
    @get:Rule
    val rule = StandInRule()

    private fun refill() = WorkManager.getInstance(rule.app).runEnqueued().getValue("refill")

    @Test
    fun fillsEightSoundsFivePicturesAndOneSetThenFetchesNothingNew() {
        // One attempt, which succeeds.
        assertEquals(listOf(Result.success()), refill())
        val app = rule.app
        assertEquals(8, app.sounds.currentRingtones().size)
        assertEquals(8, app.sounds.state.getValue())
        assertEquals(5, app.pictures.loadImageSets().size)
        val set = app.odd.loadSets()!!
        assertEquals(listOf(8, 1), listOf(set.set.primary.size, set.set.extra.size))
        // 8 primary plus 1 extra picture give 9 .img files in the set's folder.
        assertEquals(9, set.folder.list()!!.count { it.endsWith(".img") })
        assertTrue(rule.server.requests.containsAll(listOf("/api/v1/random/8", "/api/v1/pictures/5", "/api/v1/oddoneout")))

        // With the stores full, the second run must not reach the server at all.
        rule.server.requests.clear()
        assertEquals(listOf(Result.success()), refill())
        assertEquals(emptyList<String>(), rule.server.requests)
    }

    @Test
    fun serverErrorsAreRetriedEightTimesThenTheWorkFails() {
        rule.server.failing = true
        // Eight retries, then failure: nine attempts in all, and no sound is kept.
        assertEquals(List(8) { Result.retry() } + Result.failure(), refill())
        assertEquals(0, rule.app.sounds.currentRingtones().size)
    }

    @Test
    fun aBadBaseUrlFailsTheWorkForGood() {
        // An unparsable base URL fails the first attempt with no retry.
        rule.app.getSharedPreferences("settings", 0).edit().putString("base_url", "no url").commit()
        assertEquals(listOf(Result.failure()), refill())
    }
}

/**
 * The rule's edit leaves the server's set with exactly 8 primary pictures, one of them under
 * fruit/.
 */
@RunWith(RobolectricTestRunner::class)
class UnusableSetTest {
    // The set has exactly 8 primary pictures, one of them in a folder, so its name has a '/'.
    @get:Rule
    val rule = StandInRule {
        File(it, "odd/primary/apple.png").delete()
        File(it, "odd/primary/pear.png").renameTo(File(it, "odd/primary/fruit/pear.png").apply { parentFile!!.mkdirs() })
    }

    @Test
    fun aNameWithASlashOrFewerThanEightPrimaryFailsTheWorkForGood() {
        val refill = { WorkManager.getInstance(rule.app).runEnqueued().getValue("refill") }
        // First run: the slash in "fruit/pear" makes the set unusable.
        assertEquals(listOf(Result.failure()), refill())
        // Removing the folder leaves 7 primary pictures, too few for a set.
        File(rule.data, "odd/primary/fruit").deleteRecursively()
        assertEquals(listOf(Result.failure()), refill())
        assertEquals(null, rule.app.odd.loadSets())
        // Nothing of the rejected set stays in filesDir/odd, while the 8 sounds fetched in the
        // same run are kept.
        assertEquals(0, File(rule.app.filesDir, "odd").list()!!.size)
        assertEquals(8, rule.app.sounds.currentRingtones().size)
    }
}
