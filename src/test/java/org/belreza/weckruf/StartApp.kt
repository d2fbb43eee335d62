package org.belreza.weckruf

import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.work.WorkManager
import org.belreza.weckruf.ui.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The README's start: runs the app under Robolectric against the stubs/ server stand-in, lets the
 * refill work run once, opens MainActivity and prints what it shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val server = StandInRule()

    @Test
    fun start() {
        println("refill: " + WorkManager.getInstance(server.app).runEnqueued())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        server.waitFor { activity.requireViewById<TextView>(R.id.sound_count).text.isNotEmpty() }
        println("MainActivity shows:")
        show(activity.window.decorView)
    }

    private fun show(view: View) {
        when (view) {
            is ListView -> for (i in 0 until view.adapter.count) println("  - " + view.adapter.getItem(i))
            is TextView -> println("  " + view.javaClass.simpleName + ": " + view.text)
            is ViewGroup -> for (i in 0 until view.childCount) show(view.getChildAt(i))
        }
    }
}
