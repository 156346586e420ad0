/*
 * Makes sure a user database file exists by copying a bundled asset into the database directory
 * when the file is missing or has no FAVORITES table. The constructor checks once. checkDatabase
 * tests that the file exists, checkCorrect opens it through the helper and lists its tables, and a
 * failed check lets copyDatabase overwrite the file with the asset. onUpgrade does nothing, so
 * this class never replaces a file that exists and contains FAVORITES.
 */
package belvarel.vitaly.zakonorujie.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class UserSqlite(private val mContext: Context) : SQLiteOpenHelper(mContext, DB_NAME, null, DB_VERSION) {

    init {
        // A file that passes the check is left untouched, so its rows are kept.
        if (!checkDatabase()) {
            copyDatabase()
        }
    }

    private fun copyDatabase() {
        try {
            // Opening first creates the file and its directory for the stream below; it is closed
            // again so that no open connection is left on the file that the copy overwrites.
            readableDatabase.close()
            val dbFile = mContext.getDatabasePath(DB_NAME)
            copyDatabase(dbFile)
        } catch (e: Exception) {
            Log.e("ZKUPK", "Ошибка копирования файла базы данных - $DB_NAME", e)
        }

    }

    private fun checkDatabase(): Boolean {
        val dbFile = mContext.getDatabasePath(DB_NAME)
        // Testing existence first stops checkCorrect from opening, and so creating, a file that is
        // not there.
        return dbFile.exists() && checkCorrect()
    }

    private fun checkCorrect(): Boolean {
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

            return tables.contains(CHECK_TABLE)
        } catch (e: Exception) {
            Log.e("ZKUPK", "checkCorrect", e)
            // Any exception while opening or querying counts as invalid and so leads to an
            // overwrite from the asset.
            return false
        }

    }

    @Throws(IOException::class)
    private fun copyDatabase(dbFile: File) {
        val input = mContext.assets.open(DB_NAME)
        // FileOutputStream truncates the existing file, so its old content is fully replaced by
        // the asset bytes.
        val os = FileOutputStream(dbFile)

        try {
            var buffer = ByteArray(1024)
            var length = input.read(buffer)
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

    override fun onCreate(sqLiteDatabase: SQLiteDatabase) {
        return
    }

    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Does nothing, so raising DB_VERSION would only update the stored version number and keep
        // the existing tables.
        return
    }

    companion object {
        private const val DB_NAME = "fz_orujie_user.db";
        private const val DB_VERSION = 1;
        private const val CHECK_TABLE = "FAVORITES";
    }

}
