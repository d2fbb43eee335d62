/*
 * Stand-in for kotlinx-serialization's Json and ListSerializer under the names
 * the code uses (JsonCodec, HistoryCodec, EncodeArgs), each handing over to
 * kotlinx-serialization-json.
 */
package unnamed

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** The app's Json: unknown keys in server answers are skipped. */
open class JsonCodec {
    @JvmField
    val json = Json { ignoreUnknownKeys = true }

    @Suppress("UNCHECKED_CAST")
    fun encode(serializer: SerializationStrategy<*>, value: Any?): String =
        json.encodeToString(serializer as SerializationStrategy<Any?>, value)

    fun <T> decodeFromString(deserializer: DeserializationStrategy<T>, text: String): T =
        json.decodeFromString(deserializer, text)
}

class HistoryCodec : JsonCodec()

/** ListSerializer of the element serializer; kind 0 is the list. */
@Suppress("UNCHECKED_CAST")
class EncodeArgs(element: KSerializer<*>, kind: Byte) :
    KSerializer<List<Any?>> by ListSerializer(element as KSerializer<Any?>)
