/*
 * Stand-in for the app's server on 127.0.0.1 (JDK HttpServer), serving from a data folder:
 * sounds/ (16-bit PCM WAV), pictures/, odd/primary/ and odd/extra/ (pictures) and
 * android/weckruf.apk. A file's name is its path in its folder without the extension.
 *   GET /api/v1/random/{n}    {"items":[{"id","name","url","gainDb"}]}: n sounds picked at random
 *   GET /api/v1/pictures/{n}  {"items":[{"name","url"}]}: n pictures picked at random
 *   GET /api/v1/oddoneout     {"primary":[8 picked],"extra":[1 picked]}
 *   GET /media/{path}, /android/weckruf.apk: the files
 * With failing set every request is answered 500.
 */
package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.log10
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class StandInServer(private val data: File = File("stubs/server/data"), port: Int = 0) {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    @Volatile
    @JvmField
    var failing = false

    /** The paths asked for, in order. */
    @JvmField
    val requests = CopyOnWriteArrayList<String>()

    val url: String get() = "http://127.0.0.1:${http.address.port}/"

    init {
        http.createContext("/") { exchange ->
            try {
                answer(exchange)
            } finally {
                exchange.close()
            }
        }
    }

    fun start() = apply { http.start() }

    fun stop() = http.stop(0)

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        requests += path
        val count = path.substringAfterLast('/').toIntOrNull() ?: 0
        val body = when {
            failing -> null
            path.startsWith("/api/v1/random/") -> items(list("sounds").withIndex().shuffled().take(count)) { (index, sound) ->
                put("id", index + 1)
                describe(sound)
                put("gainDb", gainDb(sound.first))
            }
            path.startsWith("/api/v1/pictures/") -> items(list("pictures").shuffled().take(count)) { describe(it) }
            path == "/api/v1/oddoneout" -> buildJsonObject {
                putJsonArray("primary") { list("odd/primary").shuffled().take(8).forEach { add(buildJsonObject { describe(it) }) } }
                putJsonArray("extra") { list("odd/extra").shuffled().take(1).forEach { add(buildJsonObject { describe(it) }) } }
            }.toString().toByteArray()
            path.startsWith("/media/") || path == "/android/weckruf.apk" ->
                File(data, path.removePrefix("/media/")).takeIf { it.isFile }?.readBytes()
            else -> null
        }
        exchange.sendResponseHeaders(if (body != null) 200 else if (failing) 500 else 404, body?.size?.toLong() ?: -1)
        body?.let { exchange.responseBody.write(it) }
    }

    /** The files of a folder with their names. */
    private fun list(folder: String): List<Pair<File, String>> = File(data, folder).let { root ->
        root.walk().filter { it.isFile }.sorted().map { it to it.relativeTo(root).invariantSeparatorsPath.substringBeforeLast('.') }.toList()
    }

    private fun <T> items(list: List<T>, item: JsonObjectBuilder.(T) -> Unit): ByteArray =
        buildJsonObject { putJsonArray("items") { list.forEach { add(buildJsonObject { item(it) }) } } }.toString().toByteArray()

    private fun JsonObjectBuilder.describe(entry: Pair<File, String>) {
        put("name", entry.second)
        put("url", "/media/" + entry.first.relativeTo(data).invariantSeparatorsPath)
    }

    /** The loudness of a 16-bit PCM WAV in dB below full scale, to a tenth. */
    private fun gainDb(file: File): Double {
        val bytes = file.readBytes()
        val samples = (bytes.size - 44) / 2
        var sum = 0.0
        for (i in 0 until samples) {
            val sample = (bytes[44 + 2 * i].toInt() and 255) or (bytes[45 + 2 * i].toInt() shl 8)
            sum += sample.toDouble() * sample
        }
        return Math.round(100 * log10(sum / maxOf(samples, 1) / (32768.0 * 32768.0) + 1e-10)) / 10.0
    }
}
