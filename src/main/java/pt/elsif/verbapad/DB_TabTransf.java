/*
 * Wraps one SQLCipher database keyed with a device-derived passphrase, with count, insert, update,
 * raw SQL, cursor and attach helpers around a single stored handle. The constructor loads the
 * native libraries; open() then builds the helper and opens the file, and keeps the handle while
 * it stays open. The file name is held in a static field, so the name from the most recently
 * constructed instance is the one any later open() uses. Its helper defines no schema steps.
 */
package pt.elsif.verbapad;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import java.io.Serializable;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class DB_TabTransf implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Context mCtx;

    /**
     * Shared across instances and read by the helper constructor inside open(), not when this
     * object is constructed.
     */
    private static String DATABASE_NAME= "";
    private static final int DATABASE_VERSION = 1;
    /**
     * Filled in the constructor from the device ID helper and used both to open the file and as
     * the ATTACH key.
     */
    private String passphrase = "";

    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    public DB_TabTransf(Context ctx, String MyDATABASE_NAME ){
        this.mCtx = ctx;
        DATABASE_NAME = MyDATABASE_NAME;

        passphrase= MainMod.getDeviceID_SoUsarNoDB_DeviceID(ctx);

        //Inicializar a libs
        SQLiteDatabase.loadLibs(ctx);
        // Records in MainMod that the native libraries are loaded, which any SQLCipher call needs
        // first.
        MainMod.SQLCypherLoadLibs=true;
    }

    public DB_TabTransf open() throws SQLException {

        boolean isOpen=false;
        // Skips reopening when a helper exists and its handle is still open.
        if( (mDbHelper!=null) && (mDb !=null) ){
            if( mDb.isOpen() ){
                isOpen =true;
            }
        }

        if( !isOpen ) {

            mDbHelper = new DatabaseHelper(mCtx);

            try {
                mDb = mDbHelper.getWritableDatabase(passphrase);
            }
            catch(SQLException sqlE)
            {
                sqlE.printStackTrace();
                // Logs and rethrows, so a wrong key or an unreadable file still reaches the
                // caller, and mDb is not assigned.
                throw sqlE;
            }

        }

        return this;
    }

    public SQLiteDatabase Database() {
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

        // Counts by fetching numregisto for every row, so the table needs that column; an empty
        // table gives 0.
        Cursor mCount= mDb.rawQuery("Select numregisto from "+ MTabela, null);
        long   QtdReg = mCount.getCount();
        mCount.close();

        return QtdReg;
    }

    public long Conta(String MTabela,String Where,String argumentos[]){

        StringBuilder sb = new StringBuilder("Select numregisto from ");
        sb.append(MTabela);

        // An empty filter counts every row; a null filter throws NullPointerException here.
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

        // Matches on NumRegisto with a bound argument; the number of changed rows is dropped.
        mDb.update(MTabela, ContValues, "NumRegisto=?", new String[] { String.valueOf( numRegisto)  } );
    }

    public void Update(String MTabela, ContentValues ContValues, String Where, String... WhereArgs ) {

        mDb.update(MTabela, ContValues, Where, WhereArgs);
    }

    public void ExecSQL(String SQL){
        mDb.execSQL(SQL);
    }

    public Cursor Query(String SQL){

        return  mDb.rawQuery(SQL, null);

    }


    public Cursor GetTabela ( String MTabela, String[] Campos,  String Where ) {

        // Moves to the first row before returning; on an empty result there is no current row, so
        // check getCount first.
        Cursor mCursor = mDb.query(true, MTabela, Campos, Where, null, null, null, null, null);

        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }


    public boolean  AttachDatabase( String DbName, String Alias ) {

        String Path = mCtx.getDatabasePath(DbName).toString();
        // The attached file is opened with this same passphrase as its key.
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
        // False means the ATTACH threw; the cause is only printed.
        return Ret;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context)
        {

            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {

            CreateAlterTables(db);

        }

        /**
         * Empty: the helper creates no tables in a new file, and a version change runs nothing.
         */
        private void CreateAlterTables(SQLiteDatabase db)
        {

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {

            CreateAlterTables( db);


        }


    }

}
