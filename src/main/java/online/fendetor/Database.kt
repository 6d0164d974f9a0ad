/*
 * Stores named string preferences in an SQLite table that is opened lazily through a private
 * SQLiteOpenHelper subclass. Public setPref/getPref methods pass through generic private helpers
 * that find a row by matching a name column and then update, insert, delete or read it, exposing
 * rows through CursorGetter. The db getter is synchronized, so only one DbManager is ever created,
 * and DbManager creates the preferences table on first open. Other helpers stamp rows with a
 * last-use time and trim a table to a size limit by deleting its least recently used rows.
 */
package online.fendetor

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class Database(val app: App) {

    /**
     * Keeps at most maxRecords rows by deleting the ones with the oldest last-use time. For
     * example, with 12 rows and maxRecords 10, it queries ordered by last_used ascending with
     * limit "2" and deletes those two by id. onRemoved sees each row before it is deleted, and any
     * exception is printed and swallowed.
     */
    private fun limitTableSize(db: SQLiteDatabase, table: String, maxRecords: Int,
                               onRemoved: ((CursorGetter) -> Unit)? = null) {
        try {
            db.rawQuery("SELECT count(*) FROM $table", null).use { tcount ->
                if (tcount.moveToFirst()) {
                    val count = tcount.getInt(0)
                    if (count > maxRecords) {
                        db.query(table, null, null, null, null, null, COLUMN_LASTUSETIME,
                            (count - maxRecords).toString()).use { c ->
                            val cg = CursorGetter(c)
                            while (c.moveToNext()) {
                                onRemoved?.invoke(cg)
                                // The query selects every column, and column 0 is taken as the row
                                // id.
                                db.delete(table, "$COLUMN_ID=" + c.getLong(0), null)
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) { e.printStackTrace() }
    }

    private fun updateAccessTime(db: SQLiteDatabase, table: String, id: Long) {
        val cv = ContentValues()
        cv.put(COLUMN_LASTUSETIME, System.currentTimeMillis())
        // Exactly one row must match the id, and any other count is reported through app.err.
        if (db.update(table, cv, COLUMN_ID + "=" + id, null) != 1) {
            app.err("Failed to update access time in $table for id $id")
        }
    }

    private var dbMan: DbManager? = null
    private val db: SQLiteDatabase
        get() {
            // Locking on this instance stops concurrent first callers from each building a helper,
            // and the database is opened on first use.
            synchronized(this) {
                if (dbMan == null) dbMan = DbManager(app)
                return dbMan!!.writableDatabase
            }
        }

    /**
     * Works as an upsert keyed by name. If a row exists, its id is returned after the update;
     * otherwise the new row id from insert is returned, or -1 if the insert fails. When limitSize
     * > 0, the values are stamped with the current time and the table is trimmed after an insert.
     */
    private fun createOrUpdateRecord(tabName: String, nameColumn: String?, name: String,
                                     cv: ContentValues, limitSize: Int = 0): Long {
        val db = db
        db.query(tabName, arrayOf(COLUMN_ID), nameColumn + "=?", arrayOf(name), null, null, null, null).use { c ->
            if (limitSize > 0) cv.put(COLUMN_LASTUSETIME, System.currentTimeMillis())
            if (c.moveToFirst()) {
                val id = c.getLong(0)
                db.update(tabName, cv, COLUMN_ID + "=" + id, null)
                return id
            }

            // The name is written only when cv lacks it and the match column is not the id column
            // itself.
            if (nameColumn != COLUMN_ID && !cv.containsKey(nameColumn))
                cv.put(nameColumn, name)
            val rowId = db.insert(tabName, null, cv)
            if (limitSize > 0) limitTableSize(db, tabName, limitSize)
            return rowId
        }
    }

    private fun removeRecord(tabName: String, nameColumn: String?, name: String) {
        db.delete(tabName, nameColumn + "=?", arrayOf(name))
    }

    /**
     * Reads only the first matching row. It returns body's result, or onFail's result when nothing
     * matches, or null if onFail is absent.
     */
    private fun <T> queryItemByName(tabName: String, nameColumn: String?, name: String,
                            columns: Array<String?>? = null,
                            onFail: (() -> T)? = null, body: (CursorGetter) -> T): T? {
        db.query(tabName, columns, nameColumn + "=?", arrayOf(name), null, null, null, null).use { c ->
            return if (c.moveToFirst()) {
                body(CursorGetter(c))
            } else onFail?.invoke()
        }
    }

    /**
     * Passes each visited row's id to body along with the database, and getAll walks every match
     * instead of just the first.
     */
    private fun queryItemByName(tabName: String, nameColumn: String?, name: String,
                        columns: Array<String?>? = null, body: (SQLiteDatabase, Long, CursorGetter) -> Unit,
                        onFail: (() -> Unit)?, getAll:Boolean = false) {
        // Returns the index of the element, appending it to a copy of the array if absent
        fun findOrPut(columns: Array<out String?>, element: String): Pair<Int, Array<out String?>> {
            val i = columns.indexOf(element)
            return if (i >= 0) {
                Pair(i, columns)
            } else {
                Pair(columns.size, Array(columns.size + 1) { if (it < columns.size) columns[it] else element })
            }
        }
        val db = db
        // A given projection is extended so the id column's index is known. For example, [value]
        // becomes [value, _id] with iId 1. Without a projection, all columns are returned and the
        // id is read from index 0.
        val (iId, qColumns) = if (columns != null) {
            findOrPut(columns, COLUMN_ID)
        } else Pair(0, null)
        db.query(tabName, qColumns, nameColumn + "=?", arrayOf(name), null, null, null, null).use { c ->
            if (c.moveToFirst()) {
                val cg = CursorGetter(c)
                do {
                    body(db, c.getLong(iId), cg)
                } while (getAll && c.moveToNext())
            } else onFail?.invoke()
        }
    }

    private fun queryItemByNameAndUpdateAccessTime(tabName: String, nameColumn: String?, name: String,
                        columns: Array<String?>? = null, body: (CursorGetter) -> Unit,
                        onFail: () -> Unit, getAll:Boolean = false) {
        // Refreshes last_used on each visited row before handing it to body.
        queryItemByName(tabName, nameColumn, name, columns, { db, l, cg ->
            updateAccessTime(db, tabName, l)
            body(cg)
        }, onFail, getAll)
    }

    fun setPref(name: String, value: String?) {
        // A null value removes the preference instead of storing it.
        if (value == null) {
            removeRecord(TABLE_PREFS, COLUMN_PREFS_NAME, name)
        } else {
            val cv = ContentValues()
            cv.put(COLUMN_PREFS_VALUE, value)
            createOrUpdateRecord(TABLE_PREFS, COLUMN_PREFS_NAME, name, cv)
        }
    }

    /**
     * Numbers are stored as decimal text, and booleans as "1" or "0".
     */
    fun setPref(name: String, value: Long) = setPref(name, value.toString())
    fun setPref(name: String, value: Boolean) = setPref(name, if (value) 1L else 0L)
    fun deletePref(name: String) = setPref(name, null)

    fun getPref(name: String) = queryItemByName(TABLE_PREFS, COLUMN_PREFS_NAME, name, arrayOf(COLUMN_PREFS_VALUE), { null }, { c -> c.getString(0) })
    /**
     * The !! holds because both the found and missing branches return a non-null Long.
     */
    fun getPrefLong(name: String, defaultValue: Long = 0): Long = queryItemByName(TABLE_PREFS, COLUMN_PREFS_NAME, name, arrayOf(COLUMN_PREFS_VALUE), { defaultValue }, { c -> c.getLong(0)})!!
    fun getPrefInt(name: String, defaultValue: Int = 0): Int = getPrefLong(name, defaultValue.toLong()).toInt()
    /**
     * Any nonzero stored number reads as true, and a missing preference yields defaultValue.
     */
    fun getPrefBoolean(name: String, defaultValue: Boolean = false): Boolean = getPrefInt(name, if (defaultValue) 1 else 0) != 0
    /**
     * Only tests whether a row exists; the selected id column is not read.
     */
    fun containPref(name: String): Boolean = queryItemByName(TABLE_PREFS, COLUMN_PREFS_NAME, name, arrayOf(COLUMN_ID), { false }, { true })!!

    /**
     * Creates the preferences table on first open and does nothing on version upgrades.
     */
    private class DbManager constructor(ctx: Context) : SQLiteOpenHelper(ctx, DB_NAME, null, VERSION) {

        private fun addColumn(db: SQLiteDatabase, table: String, column: String, type: String = TEXT) {
            db.execSQL("ALTER TABLE $table ADD $column $type")
        }

        private fun dropTable(db: SQLiteDatabase, name: String) {
            db.execSQL("DROP TABLE IF EXISTS $name")
        }

        override fun onCreate(db: SQLiteDatabase) {
            try {
                db.execSQL("CREATE TABLE $TABLE_PREFS($COLUMN_ID $INTEGER PRIMARY KEY, $COLUMN_PREFS_NAME $TEXT, $COLUMN_PREFS_VALUE $TEXT)")
            } catch (e: SQLException) {
                e.printStackTrace()
            }
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        }
    }

    companion object {
        const val DB_NAME = "MainDatabase.db"
        const val VERSION = 1

        private const val TEXT = "TEXT"
        private const val INTEGER = "INTEGER"

        const val COLUMN_ID = "_id"
        const val TABLE_PREFS = "preferences"
        const val COLUMN_PREFS_NAME = "name"
        const val COLUMN_PREFS_VALUE = "value"

        const val COLUMN_LASTUSETIME = "last_used"
    }

    /**
     * Name-based getters look up the column index on every call, and all reads come from the
     * cursor's current row.
     */
    class CursorGetter constructor(private var c: Cursor) {
        private fun cI(columnName: String) = c.getColumnIndex(columnName)
        fun getInt(columnName: String) = getInt(cI(columnName))
        fun getLong(columnName: String) = getLong(cI(columnName))
        fun getString(columnName: String) = getString(cI(columnName))

        fun getInt(column: Int) = c.getInt(column)
        fun getLong(column: Int) = c.getLong(column)
        fun getString(column: Int) = c.getString(column)
    }
}
