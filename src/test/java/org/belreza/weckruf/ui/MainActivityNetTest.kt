/*
 * Opens MainActivity against StandInRule's local server and waits on the main looper for network
 * results. Pressing refresh moves the shown sound count from 0 to 8. Pressing update downloads the
 * server's apk into cacheDir/updates and starts an ACTION_VIEW of UpdateProvider's URI and type.
 */
package org.belreza.weckruf.ui

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import java.io.File
import org.belreza.weckruf.R
import org.belreza.weckruf.StandInRule
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityNetTest {
    @get:Rule
    val rule = StandInRule()

    /**
     * Built when JUnit creates the test instance, which happens before the rule's before() runs.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun refreshShowsTheStoresNewCount() {
        val count = activity.requireViewById<TextView>(R.id.sound_count)
        val refresh = activity.requireViewById<Button>(R.id.refresh_sounds)
        rule.waitFor { count.text.toString() == "0 sounds stored" }
        refresh.performClick()
        // The wait ends only once the new count is shown and the button is enabled again.
        rule.waitFor { count.text.toString() == "8 sounds stored" && refresh.isEnabled }
    }

    @Test
    fun updateDownloadsTheFileAndHandsItToTheInstaller() {
        activity.requireViewById<Button>(R.id.update).performClick()
        var started: Intent? = null
        // Keeps the first started activity it sees, so the intent can be checked after the wait.
        rule.waitFor { shadowOf(activity).nextStartedActivity?.also { started = it } != null }
        assertEquals(listOf(Intent.ACTION_VIEW, UpdateProvider.URI, UpdateProvider.TYPE), started!!.run { listOf(action, data, type) })
        assertEquals(UpdateProvider.TYPE, activity.contentResolver.getType(UpdateProvider.URI))
        // The installer is handed byte-for-byte the apk the server holds.
        assertArrayEquals(File(rule.data, "android/weckruf.apk").readBytes(), File(activity.cacheDir, "updates/weckruf.apk").readBytes())
    }
}
