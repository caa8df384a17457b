package ai.bellalin.core

import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase

/**
 * Each subclass opens its own writable connection when constructed. If that fails, the failure is
 * logged and database stays null, so every later call hits the !! inside its try, logs the error
 * and returns its failure value.
 */
abstract class BaseDatabase {

    private val lock = Any()
    private val logTag = BaseDatabase::class.java.name
    private var database: SQLiteDatabase? = null
    var refCount: Int = 0

    init {
        try {
            // A null AppContextHolder.context throws here inside the try, leaving database null.
            database = NamedDatabaseHelper(getDatabaseName(), AppContextHolder.context!!).writableDatabase
        } catch (e: Exception) {
            LogConfig.logger.logThrowable(logTag, "Exception occurred while getting writable Database connection", e)
        }
    }

    abstract fun getDatabaseName(): String

    abstract fun createInstance(): BaseDatabase

    @Volatile
    private var instance: BaseDatabase? = null
    private var owner: BaseDatabase? = null

    /**
     * The reference count is raised on every call, even when an existing instance is returned.
     * Each acquire must be matched by one close().
     */
    fun acquire(): BaseDatabase {
        synchronized(lock) {
            refCount++
        }

        // This is double-checked creation: the volatile read avoids locking once instance is set,
        // and the second read under the lock keeps two callers from both calling createInstance().
        var result = instance
        if (result == null) {
            synchronized(this) {
                result = instance
                if (result == null) {
                    result = createInstance().also { it.owner = this }
                    instance = result
                }
            }
        }
        return result!!
    }

    fun close() {
        try {
            val target = owner ?: this
            synchronized(target.lock) {
                target.refCount--
                if (target.refCount == 0) {
                    database!!.close()
                    if (target !== this) target.database?.close()
                    target.instance = null
                }
            }
        } catch (e: Exception) {
            LogConfig.logger.logThrowable(logTag, "Exception occurred while closing the database instance", e)
        }
    }

    fun dropTable(tableName: String) {
        try {
            // The name is wrapped in double quotes so SQLite reads it as an identifier.
            database!!.execSQL("DROP TABLE IF EXISTS \"" + tableName + "\"")
        } catch (e: Exception) {
            LogConfig.logger.logThrowable(logTag, "Exception occurred while dropping the table $tableName", e)
        }

    }

    fun createTable(tableName: String, tableSchema: String) {
        try {
            // tableSchema is appended as written, so it must carry its own parentheses, e.g. "(id
            // INTEGER PRIMARY KEY, name TEXT)".
            database!!.execSQL("CREATE TABLE IF NOT EXISTS $tableName $tableSchema")
        } catch (e: Exception) {
            LogConfig.logger.logThrowable(logTag, "Exception occurred while creating table $tableName", e)
        }

    }

    /**
     * @param tableName   The table name to compile the query against.
     * @param columns     A list of which columns to return. Passing null will
     * return all columns, which is discouraged to prevent reading
     * data from storage that isn't going to be used.
     * @param selection   A filter declaring which rows to return, formatted as an
     * SQL WHERE clause (excluding the WHERE itself). Passing null
     * will return all rows for the given table.
     * @param groupBy     A filter declaring how to group rows, formatted as an SQL
     * GROUP BY clause (excluding the GROUP BY itself). Passing null
     * will cause the rows to not be grouped.
     * @param having      A filter declare which row groups to include in the cursor,
     * if row grouping is being used, formatted as an SQL HAVING
     * clause (excluding the HAVING itself).  Passing null will cause
     * all row groups to be included, and is required when row
     * grouping is not being used.
     * @param sortOrder   How to order the rows, formatted as an SQL ORDER BY clause
     * (excluding the ORDER BY itself). Passing null will use the
     * default sort order, which may be unordered.
     * @return The matching rows; empty if none were found or an error occurred.
     */
    fun query(tableName: String, columns: Array<String>?, selection: String?,
              selectionArgs: Array<String>?, groupBy: String?, having: String?,
              sortOrder: String?, limit: String?): List<ContentValues> {
        val result = ArrayList<ContentValues>()
        var c: Cursor? = null
        try {
            c = database!!.query(tableName, columns, selection, selectionArgs, groupBy, having, sortOrder, limit)
            // moveToFirst() is false for an empty result, which leaves the list empty.
            if (c != null && c.moveToFirst()) {
                do {
                    val contentValue = ContentValues()
                    // Each row is copied out because the cursor is closed in finally before the
                    // list is returned.
                    DatabaseUtils.cursorRowToContentValues(c, contentValue)
                    result.add(contentValue)
                } while (c.moveToNext())
            }
        } catch (e: Exception) {
            LogConfig.logger.logThrowable(logTag, "Exception occurred while querying the DB for table $tableName", e)
        } finally {
            c?.close()
        }
        return result
    }

    /**
     * @param tableName   The table name to compile the query against.
     * @param contentValues A map from column names to new column values. null is a
     * valid value that will be translated to NULL.
     * @param whereClause The WHERE clause to apply when updating.
     * @param whereArgs   You may include ?s in the where clause, which
     * will be replaced by the values from whereArgs. The values
     * will be bound as Strings.
     * @return The number of rows updated.
     */
    fun update(tableName: String, contentValues: ContentValues,
               whereClause: String, whereArgs: Array<String>): Int {
        // -1 marks a failure, as distinct from 0, which means no row matched.
        var count = -1
        try {
            // With CONFLICT_IGNORE, a row that would break a constraint is left unchanged instead
            // of aborting the update.
            count = database!!.updateWithOnConflict(tableName, contentValues,
                    whereClause, whereArgs, SQLiteDatabase.CONFLICT_IGNORE)
        } catch (e: Exception) {
            LogConfig.logger.logThrowable(logTag, "Exception occurred while updating in DB", e)
        }

        return count
    }

    /**
     * @param tableName   The table name to compile the query against.
     * @param whereClause The WHERE clause to apply when deleting.
     * @param whereArgs   You may include ?s in the where clause, which
     * will be replaced by the values from whereArgs. The values
     * will be bound as Strings.
     * @return The number of deleted rows.
     */
    fun delete(tableName: String, whereClause: String, whereArgs: Array<String>): Int {
        var deletedRowCount = -1
        try {
            deletedRowCount = database!!.delete(tableName, whereClause, whereArgs)
        } catch (e: Exception) {
            LogConfig.logger.logThrowable(logTag, "Exception occurred while deleting from DB for table $tableName", e)
        }

        return deletedRowCount
    }

    /**
     * General method for inserting a row into the database.
     *
     * @param contentValues the column values to initialize the row with.
     * @return the row ID of the newly inserted row, or -1 if an error occurred
     */
    fun insert(tableName: String, contentValues: ContentValues): Long {
        var id: Long = -1
        try {
            // With CONFLICT_IGNORE, a constraint conflict also yields -1, so callers can't tell it
            // apart from an error.
            id = database!!.insertWithOnConflict(tableName, null, contentValues, SQLiteDatabase.CONFLICT_IGNORE)
        } catch (e: Exception) {
            LogConfig.logger.logThrowable(logTag, "Exception occurred while inserting into DB table $tableName", e)
        }

        return id
    }

    /**
     * A null whereClause counts every row. The result is -1 if the count fails.
     */
    fun getCount(tableName: String, whereClause: String? = null, whereArgs: Array<String>? = null): Long {
        var count: Long = -1
        try {
            count = DatabaseUtils.queryNumEntries(database!!, tableName, whereClause, whereArgs)
        } catch (e: Exception) {
            LogConfig.logger.logThrowable(logTag, "Exception occurred while getting the count of rows of table $tableName", e)
        }

        return count
    }
}
