/*
 * Opens a bundled read-only SQLite database: on first use getReadableDatabase copies the asset of
 * that name into the app's files directory, then opens that copy directly.
 */
package de.obberix.calvin

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File

internal class SQLiteAssetHelper(
    private val context: Context,
    private val name: String,
    version: Int
) : SQLiteOpenHelper(context, name, null, version) {
    override fun onCreate(db: SQLiteDatabase?) {
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        throw IllegalStateException("Database upgrade is not supported")
    }

    /**
     * Opens the file itself instead of calling the superclass, so the helper's version check,
     * onCreate and onUpgrade play no part here.
     */
    override fun getReadableDatabase(): SQLiteDatabase {
        val filesDirPath = context.filesDir.toString()
        val geonamesDatabasePath = "$filesDirPath/${name}"

        val geonamesDatabaseFile = File(geonamesDatabasePath)

        // The asset is copied only when no file exists yet; later calls reuse that copy.
        if (!geonamesDatabaseFile.exists()) {
            context.assets.open(name).copyTo(geonamesDatabaseFile)
        }

        return SQLiteDatabase.openDatabase(geonamesDatabasePath, null, SQLiteDatabase.OPEN_READONLY)
    }
}
