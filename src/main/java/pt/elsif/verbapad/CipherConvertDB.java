/*
 * Opens an SQLCipher database file under the app's databases folder with the device ID as key,
 * runs cipher_migrate in the hook after keying so an older file format is upgraded, and closes it
 * at once. Errors are logged under the tag "OpenOrCreate" and not rethrown, so callers get no sign
 * of failure.
 */
package pt.elsif.verbapad;

import android.content.Context;
import android.util.Log;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;

public class CipherConvertDB {

    public static void SQLCipherConvertDB(Context mCtx, String _dbName){

        final Context _ctx = mCtx;
        final String _key = MainMod.Device_ID;

        // Migra a base de dados para o formato atual do SQLCipher
        SQLiteDatabaseHook hook = new SQLiteDatabaseHook() {
            public void preKey(SQLiteDatabase database){ }
            public void postKey(SQLiteDatabase database){
                SQLiteDatabase.loadLibs(_ctx);
                database.execSQL("PRAGMA key = '"+ _key + "';");
                database.execSQL("PRAGMA cipher_migrate;");
            }
        };
        try
        {
            SQLiteDatabase.openOrCreateDatabase("//data/data/"+_ctx.getPackageName() + "/databases/" + _dbName, _key, null, hook).close();
            return;

        }
        catch(Exception e)
        {
            Log.i("OpenOrCreate", String.valueOf(e.getMessage()));
        }
    }

}
