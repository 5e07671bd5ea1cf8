/*
 * Stand-in for net.sqlcipher.database.SQLiteDatabase (SQLCipher for Android), whose native
 * library does not load on this host. Each call is handed on to android.database.sqlite.
 * Keys are taken and the file is stored plain. The statements only SQLCipher knows are carried
 * out as their plain equivalents:
 *   ATTACH ... KEY 'x'             -> the same ATTACH without the KEY clause;
 *   SELECT sqlcipher_export('db')  -> every table of main (schema and rows), then its indices,
 *                                     views and triggers, created in the attached database db;
 *   PRAGMA key / PRAGMA cipher_*   -> nothing (there is no cipher).
 * Callers: FuncoesDB_Enc, CipherConvertDB, DB_Empresa, DB_Transf, DB_TabTransf, FuncoesDB.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLiteDatabase {

    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;

    private static final Pattern PRAGMA_CIFRA =
            Pattern.compile("(?is)\\s*PRAGMA\\s+(?:key|cipher_\\w*)\\b.*");
    private static final Pattern EXPORTA =
            Pattern.compile("(?is)\\s*SELECT\\s+sqlcipher_export\\s*\\(\\s*'((?:[^']|'')*)'\\s*\\)\\s*;?\\s*");
    private static final Pattern ATTACH_KEY =
            Pattern.compile("(?is)(\\s*ATTACH\\b.*)\\s+KEY\\s+'(?:[^']|'')*'\\s*;?\\s*");
    private static final Pattern CREATE =
            Pattern.compile("(?is)(CREATE\\s+(?:UNIQUE\\s+)?(?:TABLE|INDEX|VIEW|TRIGGER)\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?)(.*)");

    final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** Android's SQLite needs no native library of its own: nothing to load. */
    public static void loadLibs(Context context) {
    }

    /**
     * The password is ignored and the file is opened unencrypted, unlike SQLCipher, which uses it
     * as the key and cannot read an encrypted file without the right one.
     */
    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, factory, flags));
    }

    public static SQLiteDatabase openOrCreateDatabase(String path, String password, CursorFactory factory,
                                                      SQLiteDatabaseHook hook) {
        SQLiteDatabase database = new SQLiteDatabase(
                android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, factory));
        // SQLCipher sets the key from password between preKey and postKey; here nothing runs
        // between the two calls, so postKey gets the same unkeyed database that preKey got.
        if (hook != null) {
            hook.preKey(database);
            hook.postKey(database);
        }
        return database;
    }

    public void execSQL(String sql) {
        executa(sql);
    }

    public void rawExecSQL(String sql) {
        executa(sql);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    public Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        return db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public int getVersion() {
        return db.getVersion();
    }

    public void setVersion(int version) {
        db.setVersion(version);
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void close() {
        db.close();
    }

    private void executa(String sql) {
        if (PRAGMA_CIFRA.matcher(sql).matches()) {
            return;
        }
        Matcher m = EXPORTA.matcher(sql);
        if (m.matches()) {
            exporta(m.group(1).replace("''", "'"));
            return;
        }
        m = ATTACH_KEY.matcher(sql);
        db.execSQL(m.matches() ? m.group(1) : sql);
    }

    /** sqlcipher_export(destino): main's tables with their rows, then the other objects, into destino. */
    private void exporta(String destino) {
        String dest = aspas(destino) + ".";
        List<String[]> objectos = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT type, name, sql FROM main.sqlite_master"
                + " WHERE sql IS NOT NULL AND name NOT LIKE 'sqlite\\_%' ESCAPE '\\'"
                + " ORDER BY type <> 'table', rowid", null);
        try {
            while (c.moveToNext()) {
                objectos.add(new String[]{c.getString(0), c.getString(1), c.getString(2)});
            }
        } finally {
            c.close();
        }
        db.beginTransaction();
        try {
            for (String[] o : objectos) {
                Matcher m = CREATE.matcher(o[2]);
                if (!m.matches()) {
                    throw new SQLException("sqlcipher_export: não sei copiar " + o[0] + " " + o[1]);
                }
                db.execSQL(m.group(1) + dest + m.group(2));
                if (o[0].equals("table")) {
                    db.execSQL("INSERT INTO " + dest + aspas(o[1]) + " SELECT * FROM main." + aspas(o[1]));
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static String aspas(String nome) {
        return "\"" + nome.replace("\"", "\"\"") + "\"";
    }
}
