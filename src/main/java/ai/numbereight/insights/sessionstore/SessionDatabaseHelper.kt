/*
 * SQLite store for recorded sessions. sessiondata holds many rows per session, keyed by an integer
 * id, and sessionmeta holds one metadata row per session. The schema is at version 6.
 */
package ai.numbereight.insights.sessionstore

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

internal class SessionDatabaseHelper(context: Context) :
        SQLiteOpenHelper(context, DATABASE_NAME, null, 6) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
                """
            CREATE TABLE IF NOT EXISTS sessiondata (
                id INTEGER PRIMARY KEY,
                session CHAR(36),
                data TEXT,
                state TEXT,
                timestamp TEXT
            )
        """
        )
        db.execSQL(
                """
            CREATE TABLE IF NOT EXISTS sessionmeta (
                session CHAR(36) PRIMARY KEY,
                metadata TEXT
            )
        """
        )
    }

    /**
     * Any version change, up or down, drops both tables and recreates them, so all stored sessions
     * are lost rather than migrated.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL(
                """
            DROP TABLE IF EXISTS sessionmeta
        """
        )
        db.execSQL(
                """
            DROP TABLE IF EXISTS sessiondata
        """
        )
        onCreate(db)
    }

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        onUpgrade(db, oldVersion, newVersion)
    }

    fun deleteSessionsByIds(ids: List<Int>) {
        // IDs are inlined with the default separator, so [3, 7] becomes "IN (3, 7)".
        writableDatabase.execSQL("DELETE FROM sessiondata WHERE id IN (${ids.joinToString()})")
    }

    fun deleteSession(session: String) {
        // Removes the session's metadata row and all of its data rows.
        this.writableDatabase.use { db ->
            db.execSQL("DELETE FROM sessionmeta WHERE session = ?", arrayOf(session))
            db.execSQL("DELETE FROM sessiondata WHERE session = ?", arrayOf(session))
        }
    }

    companion object {
        private const val DATABASE_NAME = "ai.numbereight.insights.db"
    }
}
