/*
 * Stand-in for net.sqlcipher.database.SQLiteOpenHelper (SQLCipher for Android). Hands on to
 * android.database.sqlite.SQLiteOpenHelper: the key given to getWritableDatabase is taken and
 * the file is stored plain; onCreate/onUpgrade receive the net.sqlcipher SQLiteDatabase type
 * (DB_Empresa, DB_Transf, DB_TabTransf).
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

public abstract class SQLiteOpenHelper {

    private final Ajudante mAjudante;
    private SQLiteDatabase mDb;

    public SQLiteOpenHelper(Context context, String name, CursorFactory factory, int version) {
        mAjudante = new Ajudante(context, name, factory, version);
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        return envolve(mAjudante.getWritableDatabase());
    }

    public synchronized void close() {
        mAjudante.close();
        mDb = null;
    }

    // One wrapper per open connection, so every call hands back the same object while it is open.
    private SQLiteDatabase envolve(android.database.sqlite.SQLiteDatabase db) {
        if (mDb == null || mDb.db != db) {
            mDb = new SQLiteDatabase(db);
        }
        return mDb;
    }

    private class Ajudante extends android.database.sqlite.SQLiteOpenHelper {

        Ajudante(Context context, String name, CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(android.database.sqlite.SQLiteDatabase db) {
            SQLiteOpenHelper.this.onCreate(envolve(db));
        }

        @Override
        public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
            SQLiteOpenHelper.this.onUpgrade(envolve(db), oldVersion, newVersion);
        }
    }
}
