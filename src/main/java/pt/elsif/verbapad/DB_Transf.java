/*
 * Gives count, insert, update, raw SQL, cursor and attach helpers over one stored handle. The
 * constructor loads the native SQLCipher libraries and derives the passphrase; open() must run
 * before the query methods, builds the helper for this instance's file name, and leaves a handle
 * that is already open in place. Open errors are logged and rethrown, and the helper, at version
 * 1, has no schema steps of its own.
 */
package pt.elsif.verbapad;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import java.io.Serializable;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Wrapper over an SQLCipher database keyed with the device-derived passphrase. Each instance opens
 * the file named in its own constructor.
 */
public class DB_Transf implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Context mCtx;

    /**
     * An instance field passed to the helper, unlike a shared static, so two instances can hold
     * different files at the same time.
     */
    private String DATABASE_NAME= "";
    private static final int DATABASE_VERSION = 1;
    private String passphrase = "";

    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    public DB_Transf(Context ctx, String MyDATABASE_NAME ){
        this.mCtx = ctx;
        DATABASE_NAME = MyDATABASE_NAME;

        passphrase= MainMod.getDeviceID_SoUsarNoDB_DeviceID(ctx);

        //Inicializar a libs
        SQLiteDatabase.loadLibs(ctx);
        // Records in MainMod that loadLibs has run; it must precede any SQLCipher database call.
        MainMod.SQLCypherLoadLibs=true;
    }

    public DB_Transf open() throws SQLException {

        boolean isOpen=false;
        // Reuses the handle while the helper exists and the database is still open, so a second
        // open() is harmless.
        if( (mDbHelper!=null) && (mDb !=null) ){
            if( mDb.isOpen() ){
                isOpen =true;
            }
        }

        if( !isOpen ) {

            mDbHelper = new DatabaseHelper(mCtx, DATABASE_NAME);

            try {
                mDb = mDbHelper.getWritableDatabase(passphrase);
            }
            catch(SQLException sqlE)
            {
                sqlE.printStackTrace();
                // Rethrows after logging, so the caller sees the failure and mDb is not assigned.
                throw sqlE;
            }

        }

        return this;
    }

    public SQLiteDatabase Database() {
        // Returns the helper's handle for the same passphrase; it needs open() first, or mDbHelper
        // is null.
        return mDbHelper.getWritableDatabase(passphrase);
    }

    public void close() {
        mDbHelper.close();
    }

    public void AddField(String MTabela, String Campo, String TipoDef)
    {

        mDb.execSQL("ALTER TABLE "+  MTabela + " ADD COLUMN " + Campo + " " + TipoDef + ";");

    }

    public long Conta(String MTabela){

        Cursor mCount= mDb.rawQuery("Select numregisto from "+ MTabela, null);
        long   QtdReg = mCount.getCount();
        mCount.close();

        return QtdReg;
    }

    /**
     * Conta("Linhas", "Doc=?", new String[]{"7"}) runs Select numregisto from Linhas WHERE Doc=?
     * with 7 bound; an empty Where skips the WHERE clause, and a null Where throws.
     */
    public long Conta(String MTabela,String Where,String argumentos[]){

        StringBuilder sb = new StringBuilder("Select numregisto from ");
        sb.append(MTabela);

        if( Where.length() > 0  ){
            sb.append(" WHERE "+Where );
        }

        Cursor mCount= mDb.rawQuery( sb.toString(), argumentos);

        long   QtdReg = mCount.getCount();
        mCount.close();

        return QtdReg;
    }

    public long Insert(String MTabela, ContentValues ContValues ) {

        return mDb.insert(MTabela, null, ContValues);
    }

    public void Update(String MTabela, ContentValues ContValues, int numRegisto ) {

        // Matches by NumRegisto as a bound argument; a key that is not found changes nothing and
        // gives no signal.
        mDb.update(MTabela, ContValues, "NumRegisto=?", new String[] { String.valueOf( numRegisto)  } );
    }

    public void Update(String MTabela, ContentValues ContValues, String Where, String... WhereArgs ) {

        // The filter and arguments go straight to update; a null Where changes every row.
        mDb.update(MTabela, ContValues, Where, WhereArgs);
    }

    public void ExecSQL(String SQL){
        mDb.execSQL(SQL);
    }

    public Cursor Query(String SQL){

        return  mDb.rawQuery(SQL, null);

    }


    public Cursor GetTabela ( String MTabela, String[] Campos,  String Where ) {

        // DISTINCT query with no bound arguments, so any values must already be written into
        // Where.
        Cursor mCursor = mDb.query(true, MTabela, Campos, Where, null, null, null, null, null);

        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }


    public boolean  AttachDatabase( String DbName, String Alias ) {

        String Path = mCtx.getDatabasePath(DbName).toString();
        // Attaches a file from the app's database directory under Alias, keyed with this
        // instance's passphrase.
        String SQL = "ATTACH '" + Path + "' as "+ Alias +" KEY '"+ passphrase +"'";

        boolean Ret=false;
        try {
            mDb.execSQL( SQL );
            Ret= true;
        } catch (SQLException sqlE) {
            sqlE.printStackTrace();
        }catch (Exception E) {
            E.printStackTrace();
        }
        // True only when the ATTACH ran without an exception; failures are printed, not thrown.
        return Ret;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context, String name)
        {

            super(context, name, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {

            CreateAlterTables(db);

        }

        /**
         * Empty, so neither creating the file nor a version change adds any table.
         */
        private void CreateAlterTables(SQLiteDatabase db)
        {

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {

            // Shares the creation path, so any step later placed in CreateAlterTables runs on
            // both.
            CreateAlterTables( db);


        }


    }

}
