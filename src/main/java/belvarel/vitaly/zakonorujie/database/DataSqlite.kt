/*
 * Keeps a prepackaged SQLite file from the app's assets in the database directory, copying it
 * there when the file is missing, lacks the REVISION table or has an older schema version. The
 * constructor does the check. checkCorrect opens the file through the helper, and that open is
 * where onUpgrade can set needUpdate; it then lists the tables in sqlite_master. If a copy is
 * needed, copyDatabase streams the asset over the file and clears the flag.
 */
package belvarel.vitaly.zakonorujie.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class DataSqlite(private val mContext: Context) : SQLiteOpenHelper(mContext, DB_NAME, null, DB_VERSION) {

    /**
     * Only onUpgrade sets this, and only during the open inside checkCorrect, so it is valid just
     * after checkDatabase returns.
     */
    private var needUpdate = false

    init {
        // The order matters because checkDatabase runs first and may set needUpdate. An existing
        // valid file at version 3 therefore passes the check but is still replaced.
        if (!checkDatabase() || needUpdate) {
            copyDatabase()
        }
    }

    private fun copyDatabase() {
        try {
            // Opening first creates the database file and its directory, so the stream has
            // somewhere to write. It is closed again so that no open connection is left on the
            // file that the copy overwrites.
            readableDatabase.close()
            val dbFile = mContext.getDatabasePath(DB_NAME)
            copyDatabase(dbFile)
        } catch (e: Exception) {
            Log.e("ZKUPK", "Ошибка копирования файла базы данных - $DB_NAME", e)
        } finally {
            // This runs in finally, so the flag is reset whether or not the copy succeeded.
            if (needUpdate) {
                needUpdate = false
            }
        }
    }

    private fun checkDatabase(): Boolean {
        val dbFile = mContext.getDatabasePath(DB_NAME)
        // A missing file short-circuits here, so checkCorrect never opens the database and so
        // never creates an empty one.
        return dbFile.exists() && checkCorrect()
    }

    private fun checkCorrect(): Boolean {
        var checkDB = false;

        try {
            val db = this.readableDatabase
            val sql = "SELECT * FROM sqlite_master where type='table'"
            val cursor = db.rawQuery(sql, arrayOf())
            val tables = ArrayList<String>()

            if (cursor.count > 0) {
                cursor.moveToFirst()

                do {
                    val table = cursor.getString(cursor.getColumnIndexOrThrow("name"))
                    tables.add(table)
                } while (cursor.moveToNext())
            }

            cursor.close()
            db.close()

            // Only the presence of REVISION is tested. Any exception, including one from the open,
            // leaves the result false and forces a copy.
            checkDB = tables.contains(CHECK_TABLE)
        } catch (e: Exception) {
            Log.e("ZKKOAP", "checkCorrect", e)
        }

        return checkDB
    }

    @Throws(IOException::class)
    private fun copyDatabase(dbFile: File) {
        val input = mContext.assets.open(DB_NAME)
        val os = FileOutputStream(dbFile)

        try {
            var buffer = ByteArray(1024)
            var length = input.read(buffer)
            // read returns -1 at end of stream, which ends the loop.
            while (length > 0) {
                os.write(buffer, 0, length)
                length = input.read(buffer)
            }

            os.flush()
        } finally {
            os.close()
            input.close()
        }
    }

    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (newVersion > oldVersion) {
            // This only flags the need; the copy happens in init after the open has returned, not
            // inside this callback.
            needUpdate = true
        }
    }

    /**
     * Creates no tables, because the content comes only from the asset copy.
     */
    override fun onCreate(sqLiteDatabase: SQLiteDatabase) {}

    companion object {
        private const val DB_NAME = "zakon_orujie.db";
        /**
         * Raising this makes the helper call onUpgrade on an existing file, which leads to a fresh
         * asset copy.
         */
        private const val DB_VERSION = 4;
        private const val CHECK_TABLE = "REVISION";
    }

}
