package org.belreza.weckruf

import android.os.Looper
import java.io.File
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.StandInServer

/** Serves a copy of the stand-in server's data (changed first by edit) and points the app at it. */
class StandInRule(private val edit: (File) -> Unit = {}) : ExternalResource() {
    lateinit var server: StandInServer
    lateinit var data: File
    val app: WeckrufApp get() = RuntimeEnvironment.getApplication() as WeckrufApp

    override fun before() {
        data = File(app.cacheDir, "server-data")
        File("stubs/server/data").copyRecursively(data)
        edit(data)
        server = StandInServer(data).start()
        app.getSharedPreferences("settings", 0).edit().putString("base_url", server.url).commit()
    }

    override fun after() = server.stop()

    /** Runs the main looper until the condition holds. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
