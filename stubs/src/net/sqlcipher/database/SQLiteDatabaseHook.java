/*
 * Stand-in for net.sqlcipher.database.SQLiteDatabaseHook (SQLCipher for Android): the hook that
 * openOrCreateDatabase calls around setting the key. Here no key is set; both calls still run,
 * preKey before postKey, on the opened database (CipherConvertDB).
 */
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {

    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
