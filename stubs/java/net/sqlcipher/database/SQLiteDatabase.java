/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase: the real library ships only
 * Android-device native code, and its Maven artifact needs androidx.sqlite, which no registry here
 * serves. It hands every call on to android.database.sqlite.SQLiteDatabase, with only the members
 * this app calls. The password is ignored: the database file is NOT encrypted.
 */
package net.sqlcipher.database;

import android.content.Context;

import net.sqlcipher.Cursor;

import java.io.File;

public class SQLiteDatabase {

    private final android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** Nothing to load: there is no native code behind this stand-in. */
    public static void loadLibs(Context context) {
    }

    /** Opens (or creates) a plain SQLite file; the password is ignored. */
    public static SQLiteDatabase openOrCreateDatabase(File file, String password,
            android.database.sqlite.SQLiteDatabase.CursorFactory factory) {
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, factory));
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        db.execSQL(sql, bindArgs);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return new Cursor(db.rawQuery(sql, selectionArgs));
    }
}
