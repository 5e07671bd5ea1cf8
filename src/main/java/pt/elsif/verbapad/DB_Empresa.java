/*
 * Opens and reuses one SQLCipher database per instance and offers helpers for counting, inserting,
 * updating, raw SQL, cursor reads and attaching another encrypted file. The constructor loads the
 * native libraries and derives the passphrase; open() must then run before the query methods,
 * which all use the handle it stores. If the first keyed open throws, open() converts the file
 * through CipherConvertDB and retries once. The nested helper adds two ParamGeral columns and
 * fills their nulls, on creation and on every upgrade.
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
 * Wrapper over an SQLCipher database encrypted with a key taken from the device ID. Each instance
 * opens the file named in its own constructor.
 */
public class DB_Empresa  implements  Serializable {

    private static final long serialVersionUID = 1L;

    private final Context mCtx;

    private String DATABASE_NAME= "";
    /**
     * Raising this makes the next open() of an older file run onUpgrade, which reapplies the
     * ParamGeral columns.
     */
    private static final int DATABASE_VERSION = 2;
    /**
     * Set in the constructor; Database() and AttachDatabase use it, while open() keys the database
     * with MainMod.Device_ID.
     */
    private String passphrase = "";

    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    public DB_Empresa(Context ctx, String MyDATABASE_NAME ){
        this.mCtx = ctx;
        DATABASE_NAME = MyDATABASE_NAME;

        passphrase= MainMod.getDeviceID_SoUsarNoDB_DeviceID(ctx);

        //Inicializar a libs
        SQLiteDatabase.loadLibs(ctx);
        // Marks in the shared MainMod flag that the native SQLCipher libraries are loaded;
        // loadLibs has to run before any SQLCipher database call.
        MainMod.SQLCypherLoadLibs=true;
    }

    public DB_Empresa open() throws SQLException {

        boolean isOpen=false;
        // Reuses the current handle while it is still open, so repeated open() calls neither build
        // a new helper nor reopen the file.
        if( (mDbHelper!=null) && (mDb !=null) ){
            if( mDb.isOpen() ){
                isOpen =true;
            }
        }

        if( !isOpen ) {

            mDbHelper = new DatabaseHelper(mCtx, DATABASE_NAME);

            try
            {
                mDb = mDbHelper.getWritableDatabase(MainMod.Device_ID );
            }
            catch(Exception ex)
            {
                //Converter a base de dados e tentar abrir de novo
                CipherConvertDB.SQLCipherConvertDB(mCtx, DATABASE_NAME);

                // Single retry after conversion: if it throws again, the exception leaves open()
                // and mDb is not assigned.
                mDb = mDbHelper.getWritableDatabase(MainMod.Device_ID );
            }
            
            //Desligar a seguranca de memoria do SQLCipher
            try {
                mDb.rawExecSQL("PRAGMA cipher_memory_security = OFF");
            }
            catch ( Exception ex) {  }//Ignorar erros

        }

        return this;
    }

    public SQLiteDatabase Database() {
        // Keys the helper call with passphrase, not with the Device_ID that open() uses.
        return mDbHelper.getWritableDatabase(passphrase );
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
     * Builds the count query from an optional filter: Conta("Docs", "Estado=?", new String[]{"1"})
     * runs Select numregisto from Docs WHERE Estado=? with 1 bound, while an empty Where counts
     * the whole table; Where must not be null.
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

        mDb.update(MTabela, ContValues, "NumRegisto=?", new String[] { String.valueOf( numRegisto)  } );
    }

    /**
     * Passes the filter and its arguments straight through; a null Where updates every row of the
     * table.
     */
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

        Cursor mCursor = mDb.query(true, MTabela, Campos, Where, null, null, null, null, null);

        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }


    /**
     * Attaches the named file from the app's database directory under Alias, keyed with the same
     * passphrase; its tables are then reached as Alias.table. Errors are printed and turned into
     * false instead of being thrown.
     */
    public boolean  AttachDatabase( String DbName, String Alias ) {

        String Path = mCtx.getDatabasePath(DbName).toString();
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

        private void CreateAlterTables(SQLiteDatabase db)
        {

            // Run on creation and on each upgrade, so both columns and their 0 and empty-string
            // defaults are reapplied every time the version rises.
            FuncoesDB.AlterTable(db, "ParamGeral", "DocCliRapidSubsContribDiv", "integer null");
            FuncoesDB.AlterTable(db, "ParamGeral", "DocCliRapidSubsContribDiv_TxtImp", "text null COLLATE NOCASE");

            FuncoesDB.ExecStatement( db, "Update ParamGeral Set DocCliRapidSubsContribDiv = 0 Where DocCliRapidSubsContribDiv Is Null" );
            FuncoesDB.ExecStatement( db, "Update ParamGeral Set DocCliRapidSubsContribDiv_TxtImp = '' Where DocCliRapidSubsContribDiv_TxtImp Is Null" );

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {

            CreateAlterTables( db);


        }


    }

}
