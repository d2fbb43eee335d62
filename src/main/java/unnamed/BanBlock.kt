/*
 * The app's own database of banned ringtones, and the block that stores a ban on the IO dispatcher
 * for the ring ban (RingBanCoroutine kind 18).
 */
package unnamed

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import kotlin.coroutines.Continuation

class RingDatabase(context: Context) : SQLiteOpenHelper(context, "weckruf.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) =
        db.execSQL("CREATE TABLE banned (ringtone_id INTEGER PRIMARY KEY, banned_at INTEGER NOT NULL)")

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun ringDao() = RingDao(this)
}

class RingDao(private val database: RingDatabase) {
    fun ban(ringtoneId: Int) = database.writableDatabase.execSQL(
        "INSERT OR REPLACE INTO banned (ringtone_id, banned_at) VALUES (?, ?)",
        arrayOf<Any>(ringtoneId, System.currentTimeMillis())
    )
}

/** Run by withContext as a block that never suspends: invoke(scope, continuation) returns its result. */
class BanBlock(private val dao: RingDao, private val ringtoneId: Int, completion: Continuation<*>?, kind: Byte) : Invokable2 {
    override fun invoke(scope: Any?, continuation: Any?): Any? = dao.ban(ringtoneId)
}
