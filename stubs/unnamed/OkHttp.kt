/*
 * Stand-in for OkHttp 4 under the short names OddOneOutTask uses, each a thin hand-over to
 * okhttp3: hf0 HttpUrl, gf0 HttpUrl.Builder, he Request.Builder, qd Request, jd0 Headers, w3 the
 * empty tags, z21 OkHttpClient, ve1 a call, yg1 Response with its body.
 */
package unnamed

import java.io.Closeable
import java.io.InputStream
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okio.BufferedSource

/** HttpUrl; f() is newBuilder. */
class hf0(@JvmField val url: HttpUrl) {
    fun f() = gf0(url.newBuilder())
}

/** HttpUrl.Builder; a adds a path segment, b() builds. */
class gf0(private val builder: HttpUrl.Builder) {
    fun a(segment: String): gf0 = apply { builder.addPathSegment(segment) }

    fun b() = hf0(builder.build())
}

/** Request.Builder (kind 3): a is the url, c() builds a GET. */
class he(kind: Byte) {
    @JvmField
    var a: hf0? = null
    private val headers = ArrayList<String>()

    fun header(name: String, value: String) {
        headers += name
        headers += value
    }

    fun c() = qd(1).also {
        it.c_2 = a
        it.d = jd0(*headers.toTypedArray())
    }
}

/** Request (kind 1): c_2 url, b method, d headers, e body, f tags. */
class qd(kind: Byte) {
    @JvmField
    var c_2: hf0? = null
    @JvmField
    var b: String = "GET"
    @JvmField
    var d: jd0 = jd0()
    @JvmField
    var e: Any? = null
    @JvmField
    var f: w3 = w3.N

    fun request(): Request = Request.Builder().url(c_2!!.url).method(b, null).headers(d.headers).build()
}

/** Headers from names and values. */
class jd0(vararg namesAndValues: String) {
    @JvmField
    val headers: Headers = Headers.headersOf(*namesAndValues)
}

/** The empty tags of a request. */
class w3 private constructor() {
    companion object {
        @JvmField
        val N = w3()
    }
}

open class z21 : OkHttpClient()

/** A call; c() executes it. */
class ve1(private val client: z21, private val request: qd) {
    fun c() = yg1(client.newCall(request.request()).execute())
}

/** Response: t isSuccessful, h code, k body. */
class yg1(private val response: Response) : Closeable {
    @JvmField
    val t = response.isSuccessful
    @JvmField
    val h = response.code
    @JvmField
    val k = Body(response.body!!)

    override fun close() = response.close()

    /** ResponseBody: f() string, e() source. */
    class Body(private val body: ResponseBody) {
        fun f(): String = body.string()

        fun e() = Source(body.source())
    }

    /** BufferedSource; C() is inputStream. */
    class Source(private val source: BufferedSource) {
        fun C(): InputStream = source.inputStream()
    }
}
