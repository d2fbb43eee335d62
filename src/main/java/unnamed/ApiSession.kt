/*
 * The app's server session and its sound store. buildUrl resolves a path against the base URL
 * setting (a string resource by default) and authorize adds the token setting as a bearer token.
 * The store keeps each sound as <name>.mp3 beside its <name>.json; state holds their count and
 * refresh tops them up to 8 from the server (OddOneOutTask kind 4).
 */
package unnamed

import android.content.Context
import android.net.Uri
import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.belreza.weckruf.R

class ApiSession(context: Context) {
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    private val defaultUrl = context.getString(R.string.server_url)

    @JvmField
    val client = OkHttpClient()

    @JvmField
    val json = Json { ignoreUnknownKeys = true }

    @JvmField
    val directory = File(context.filesDir, "sounds").apply { mkdirs() }

    @JvmField
    val state = nt1(currentRingtones().size)

    /** A server path or an item's URL, relative or absolute, against the base URL. */
    fun buildUrl(path: String): HttpUrl =
        (prefs.getString("base_url", null) ?: defaultUrl).toHttpUrl().resolve(path) ?: throw IllegalArgumentException(path)

    fun authorize(request: Request.Builder) {
        val token = prefs.getString("api_token", null)
        if (!token.isNullOrBlank()) request.header("Authorization", "Bearer $token")
    }

    /** The stored sounds whose file is complete, oldest first. */
    @Synchronized
    fun currentRingtones(): List<Ringtone> =
        (directory.listFiles(TempFileFilter(2)) ?: arrayOf()).sortedWith(FileComparator(10)).mapNotNull {
            runCatching { json.decodeFromString(Ringtone.serializer(), it.readText()) }.getOrNull()
                ?.takeIf { sound -> audio(sound).exists() }
        }

    private fun audio(sound: Ringtone) = File(directory, sound.name + ".mp3")

    fun nextUnplayed(played: Set<*>): PlayableSound? =
        currentRingtones().firstOrNull { it.id !in played }?.let { PlayableSound(it, Uri.fromFile(audio(it))) }

    fun countUnplayed(played: Set<*>): Int = currentRingtones().count { it.id !in played }

    @Synchronized
    fun remove(id: Int) {
        for (sound in currentRingtones().filter { it.id == id }) {
            audio(sound).delete()
            File(directory, sound.name + ".json").delete()
        }
        state.i(null, currentRingtones().size)
    }

    /** Tops the store up to 8 sounds; returns how many were stored. */
    suspend fun refresh(): Int = withContext(DispatcherRegistry.IO, OddOneOutTask(this, null, 4).block()) as Int
}

/** The sound store as RingBanCoroutine kinds 11 and 12 load and refresh it. */
typealias Repository = ApiSession

fun Repository.refresh(cont: Continuation<Any?>): Any? = (suspend { refresh() }).startCoroutineUninterceptedOrReturn(cont)

/** Kind 4 of FetchBlock is OddOneOutTask's sound refill; its LoadResult the number stored. */
typealias FetchBlock = OddOneOutTask
typealias LoadResult = Int

/** OddOneOutTask kind 0 (odd set) or 1 (pictures) for CacheFileLoader; it never suspends. */
class CountBlock(private val loader: CacheFileLoader, completion: Any?, private val kind: Byte) : suspend (CoroutineScope) -> Int {
    override suspend fun invoke(scope: CoroutineScope): Int = OddOneOutTask(loader, null, kind).block()(scope) as Int
}

/** The task as kotlinx starts it: through its own entry, e. */
@Suppress("UNCHECKED_CAST")
fun OddOneOutTask.block() = this as suspend CoroutineScope.() -> Any?
