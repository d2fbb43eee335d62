/*
 * Stand-in for kotlinx-serialization's Json, SerializersModule and ListSerializer under the names
 * the code uses (xk0, g11, JsonCodec, HistoryCodec, CodecKey, EncodeArgs), each handing over to
 * kotlinx-serialization-json.
 */
package unnamed

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule

/** SerializersModule as the Java code holds it. */
open class g11(@JvmField val module: SerializersModule)

class CodecKey(module: SerializersModule) : g11(module)

/** Json: a is decodeFromString, b(serializer, value) encodeToString, the field b its module. */
open class xk0(@JvmField val json: Json) {
    @JvmField
    val b: g11 = g11(json.serializersModule)

    fun a(deserializer: DeserializationStrategy<*>, text: String): Any? = json.decodeFromString(deserializer, text)

    @Suppress("UNCHECKED_CAST")
    fun b(serializer: SerializationStrategy<*>, value: Any?): String =
        json.encodeToString(serializer as SerializationStrategy<Any?>, value)
}

/** The app's Json: unknown keys in server answers are skipped. */
open class JsonCodec : xk0(Json { ignoreUnknownKeys = true }) {
    @JvmField
    val module = CodecKey(json.serializersModule)

    fun encode(serializer: SerializationStrategy<*>, value: Any?): String = b(serializer, value)

    fun <T> decodeFromString(deserializer: DeserializationStrategy<T>, text: String): T =
        json.decodeFromString(deserializer, text)
}

class HistoryCodec : JsonCodec()

/** ListSerializer of the element serializer; kind 0 is the list. */
@Suppress("UNCHECKED_CAST")
class EncodeArgs(element: KSerializer<*>, kind: Byte) :
    KSerializer<List<Any?>> by ListSerializer(element as KSerializer<Any?>)
