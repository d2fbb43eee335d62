/*
 * What the app's server sends and what the stores keep: sounds (Ringtone), pictures (PictureItem)
 * and odd-one-out sets, the answers that carry them, and the stored forms the loaders return.
 */
package unnamed

import android.content.Context
import java.io.File
import kotlinx.serialization.Serializable

/** A sound: its file stem, where to get it and its measured loudness. */
@Serializable
class Ringtone(@JvmField val id: Int, @JvmField val name: String, @JvmField val url: String, @JvmField val gainDb: Double)

@Serializable
class RandomResponse(@JvmField val items: List<Ringtone>)

@Serializable
class PictureItem(@JvmField val name: String, @JvmField val url: String)

@Serializable
class PicturesResponse(@JvmField val items: List<PictureItem>)

/** A set: at least 8 primary pictures and the extra ones that don't belong. */
@Serializable
class OddOneOutResponse(@JvmField val primary: List<PictureItem>, @JvmField val extra: List<PictureItem>)

class PictureItemWrapper(@JvmField val item: PictureItem, @JvmField val file: File)

class SetWrapper(@JvmField val folder: File, @JvmField val set: OddOneOutResponse)

class UpdateRequest(@JvmField val context: Context, @JvmField val session: ApiSession)
