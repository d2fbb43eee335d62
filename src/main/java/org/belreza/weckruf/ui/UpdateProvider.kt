/*
 * Hands the downloaded update (cacheDir/updates/weckruf.apk) to the system's installer as
 * content://org.belreza.weckruf.update/weckruf.apk, readable by whoever the intent grants it to.
 */
package org.belreza.weckruf.ui

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

class UpdateProvider : ContentProvider() {
    /**
     * Nothing is set up; returning true reports the provider as loaded.
     */
    override fun onCreate() = true

    override fun getType(uri: Uri) = TYPE

    /**
     * Every URI and mode opens the same file, read-only. A missing file makes open throw
     * FileNotFoundException.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(context!!.cacheDir, "updates/weckruf.apk"), ParcelFileDescriptor.MODE_READ_ONLY)

    /**
     * Queries, inserts, deletes and updates all do nothing. Only getType and openFile serve the
     * installer.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        const val TYPE = "application/vnd.android.package-archive"

        @JvmField
        val URI: Uri = Uri.parse("content://org.belreza.weckruf.update/weckruf.apk")
    }
}
