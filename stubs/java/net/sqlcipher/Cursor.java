/*
 * Stand-in for SQLCipher's net.sqlcipher.Cursor: the real library ships only Android-device native
 * code. This is a plain wrapper around an android.database.Cursor; every method the app calls
 * (getCount, moveToFirst, moveToNext, getColumnIndex, getString) comes from CursorWrapper.
 */
package net.sqlcipher;

import android.database.CursorWrapper;

public class Cursor extends CursorWrapper {

    public Cursor(android.database.Cursor cursor) {
        super(cursor);
    }
}
