/*
 * SQLiteOpenHelper for a version-1 database file named after the given name plus ".db"; its create
 * and upgrade hooks are empty, so it creates no tables.
 */
package ai.bellalin.core

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class NamedDatabaseHelper(dbName: String, context: Context) : SQLiteOpenHelper(context, "$dbName.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }
}
