/*
 * Wraps one plain SQLite database whose file name comes from the constructor, with helpers to add
 * columns, count rows, insert, update, run raw SQL and read cursors. open() must run first, since
 * it builds the helper and the writable handle that every other method uses; close() shuts that
 * helper. The nested helper builds the Configura, Settings and v_TabPostal tables through
 * FuncoesDB, runs the same list on first creation and on each version upgrade, and fills null
 * settings with defaults.
 */
package pt.elsif.verbapad;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DB_Config
{
    private final Context mCtx;

    /**
     * Static, so every instance shares it: the helper reads it when open() runs, so the name set
     * by the most recently constructed DB_Config is the one that is opened.
     */
    private static String DATABASE_NAME= "";
    /**
     * Raising this number makes the helper run onUpgrade on existing files at the next open(),
     * which replays the whole CreateAlterTables list.
     */
    private static final int DATABASE_VERSION = 20;


    /**
     * Both handles stay null until open(); every other method except the constructor dereferences
     * one of them.
     */
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    public DB_Config(Context ctx, String MyDATABASE_NAME ){
        this.mCtx = ctx;
        DATABASE_NAME = MyDATABASE_NAME;

    }

    /**
     * Builds a fresh helper on each call and asks it for a writable handle, which creates the file
     * or runs onCreate or onUpgrade as the stored version requires; it returns this so calls can
     * chain, as in new DB_Config(ctx, name).open().
     */
    public DB_Config open() throws SQLException {

        mDbHelper = new DatabaseHelper(mCtx);

        mDb = mDbHelper.getWritableDatabase();

        return this;
    }

    /**
     * Asks the helper again instead of returning mDb; SQLiteOpenHelper keeps its open handle, so
     * after open() this gives the same database.
     */
    public SQLiteDatabase Database() {
        return mDbHelper.getWritableDatabase();
    }

    public void close() {
        mDbHelper.close();
    }


    /**
     * Adds one column with the given type text; SQLite rejects the statement when the column
     * already exists, and that exception reaches the caller.
     */
    public void AddField(String MTabela,String Campo, String TipoDef)
    {

        mDb.execSQL("ALTER TABLE "+  MTabela + " ADD COLUMN " + Campo + " " + TipoDef + ";");

    }

    /**
     * Counts rows by selecting numregisto from every row and taking the cursor size, so the table
     * needs that column; an empty table gives 0.
     */
    public long Conta(String MTabela){

        Cursor mCount= mDb.rawQuery("Select numregisto from "+ MTabela, null);
        long   QtdReg = mCount.getCount();
        mCount.close();

        return QtdReg;
    }

    /**
     * Returns the new row id, or -1 when the Android insert fails, since insert reports errors
     * that way instead of throwing.
     */
    public long Insert(String MTabela, ContentValues ContValues ) {

        return mDb.insert(MTabela, null, ContValues);
    }

    /**
     * Matches the row by its NumRegisto key, passed as a bound argument; the count of changed rows
     * is dropped, so an absent key changes nothing and gives no signal.
     */
    public void Update(String MTabela, ContentValues ContValues, long numRegisto ) {

        mDb.update(MTabela, ContValues, "NumRegisto=?", new String[] { String.valueOf( numRegisto)  } );
    }


    public void ExecSQL(String SQL){
        mDb.execSQL(SQL);
    }

    /**
     * Runs the text as given with no bound arguments; the caller owns the returned cursor and must
     * close it.
     */
    public Cursor Query(String SQL){

        return  mDb.rawQuery(SQL, null);

    }


    /**
     * Runs a DISTINCT query with the given columns and filter and moves to the first row; when
     * nothing matches, the cursor has no current row, so callers should check getCount before
     * reading.
     */
    public Cursor GetTabela ( String MTabela, String[] Campos,  String Where ) {

        Cursor mCursor = mDb.query(true, MTabela, Campos, Where, null, null, null, null, null);

        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Returns NumRegisto of the first Configura row with Activo=1, or 0 when no row is active;
     * with several active rows, whichever SQLite returns first wins.
     */
    public int GetNumRegistoEmpresaActiva(){

        Cursor mCur  = mDb.rawQuery("Select NumRegisto from Configura Where Activo=1  ", null);

        if ( mCur != null && mCur.getCount() > 0 ) {
            //Se existir retornar o NumRegisto
            mCur.moveToFirst();
            return mCur.getInt(mCur.getColumnIndex("NumRegisto"));
        }
        return 0;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper  {

        DatabaseHelper(Context context)
        {

            // Reads the static DATABASE_NAME here, so the name must already be set by the
            // DB_Config constructor.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {

            // A new file gets the same statements as an upgrade, so the schema ends up the same
            // either way.
            CreateAlterTables(db);

        }




        /**
         * Every statement here runs on creation and again on each version upgrade, so any line
         * added must be able to run against a database that already has its table, column or
         * index.
         */
        private void CreateAlterTables(SQLiteDatabase db)
        {

            FuncoesDB.CreateTable(db,"Configura");

            FuncoesDB.AlterTable(db, "Configura", "NomeEmpresa", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "Configura", "ServerAddress", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "Configura", "SQLServer", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "Configura", "SQLLogin", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "Configura", "SQLPassword", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "Configura", "SQLDatabase", "text null COLLATE NOCASE");

            FuncoesDB.AlterTable(db, "Configura", "POS_FiltroPro", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "Configura", "FileName", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "Configura", "NumViasImp", "int null");

            FuncoesDB.AlterTable(db, "Configura", "LastDateImporta", "text null COLLATE NOCASE");  //DataHora
            FuncoesDB.AlterTable(db, "Configura", "UsaImpressora", "int null"); //1-Sim, else ou null -> Nao
            FuncoesDB.AlterTable(db, "Configura", "ScreenOri", "int null");

            //Painel Pedidos
            //------------------------------
            FuncoesDB.AlterTable(db, "Configura", "PainelPedidos", "int null");                         //1-Sim, else ou null -> Nao
            // Backfills existing rows so readers see 0 instead of null; it has to come after the
            // AlterTable that adds the column.
            FuncoesDB.ExecStatement( db, "Update Configura Set PainelPedidos = 0 Where PainelPedidos Is Null " );

            FuncoesDB.AlterTable(db, "Configura", "ZonaPedidos", "text null COLLATE NOCASE");            //Separados Por ";"
            FuncoesDB.ExecStatement( db, "Update Configura Set ZonaPedidos = '' Where ZonaPedidos Is Null " );   //Ler Todos

            //MesasLocal
            FuncoesDB.AlterTable(db, "Configura", "PainelClientes", "int null");                         //1-Sim, else ou null -> Nao
            // Same backfill pattern: each Update follows the AlterTable for its column, giving old
            // rows a defined value.
            FuncoesDB.ExecStatement(db, "Update Configura Set PainelClientes = 0 Where PainelClientes Is Null ");
            FuncoesDB.AlterTable(db, "Configura", "TimeoutClientes", "int null");                         //Segundo
            FuncoesDB.ExecStatement(db, "Update Configura Set TimeoutClientes = 0 Where TimeoutClientes Is Null ");
            FuncoesDB.AlterTable(db, "Configura", "ZonaPedidosClientes", "text null COLLATE NOCASE");            //Separados Por ";"
            FuncoesDB.ExecStatement( db, "Update Configura Set ZonaPedidosClientes = '' Where ZonaPedidosClientes Is Null " );   //Ler Todos
            //------------------------------

            FuncoesDB.CreateTable(db,"Settings");
            FuncoesDB.AlterTable(db, "Settings", "Chave", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "Settings", "StringValue", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "Settings", "IntValue", "integer null");


            // Unique over the three columns together, so inserting a second row with the same
            // Database, Utilizador and Produto fails.
            FuncoesDB.ExecStatement( db, "CREATE UNIQUE INDEX Favoritos0 ON Favoritos (Database, Utilizador, Produto)");


            // These backfills depend on columns added near the top of the list, so they must stay
            // below those AlterTable calls.
            FuncoesDB.ExecStatement( db, "Update Configura Set UsaImpressora = 0 Where UsaImpressora Is Null " );
            FuncoesDB.ExecStatement( db, "Update Configura Set POS_FiltroPro = '' Where POS_FiltroPro Is Null " );
            //ScreenOri=1
            FuncoesDB.ExecStatement( db, "Update Configura Set ScreenOri=1 Where ScreenOri Is Null");

            //Novo Codigos Postais
            FuncoesDB.CreateTable(db,"v_TabPostal");
            // Makes NumRegisto the auto-incrementing row key of v_TabPostal.
            FuncoesDB.AlterTable(db, "v_TabPostal", "NumRegisto", " integer primary key autoincrement");
            FuncoesDB.AlterTable(db, "v_TabPostal", "Codigo", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "v_TabPostal", "Descricao", "text null COLLATE NOCASE");
            // The unique index lets each Codigo appear once; the index on Descricao only speeds
            // lookups by description.
            FuncoesDB.ExecStatement( db, "Create Unique Index IX_TabPostalCod on v_TabPostal (Codigo)");
            FuncoesDB.ExecStatement( db, "Create Index IX_TabPostalDesc on v_TabPostal (Descricao)");

            //----------------------------------
            //LVW Tamanho da Imagem
            //----------------------------------
            FuncoesDB.AlterTable(db, "Configura", "LvwImageSize", "int null");
            // Rows that had no value get an image size of 120.
            FuncoesDB.ExecStatement( db, "Update Configura Set LvwImageSize=120 Where LvwImageSize Is Null");

            FuncoesDB.AlterTable(db, "Configura", "FtSize", "int null");
            FuncoesDB.ExecStatement( db, "Update Configura Set FtSize=1 Where FtSize Is Null");

            FuncoesDB.AlterTable(db, "Configura", "UsaFichasCliente", "int null");  //0- NAO, ELSE SIM
            FuncoesDB.ExecStatement( db, "Update Configura Set UsaFichasCliente=0 Where UsaFichasCliente Is Null");

            //Base de dados Cifrada
            FuncoesDB.AlterTable(db, "Configura", "isDbEncrypted", "int null");  //0- NAO, ELSE SIM
            FuncoesDB.ExecStatement( db, "Update Configura Set isDbEncrypted=0 Where isDbEncrypted Is Null");

            FuncoesDB.AlterTable(db, "Configura", "UsaCodBarrasCli", "int null");  //0- NAO, ELSE SIM

            FuncoesDB.AlterTable(db, "Configura", "UsaCodBarrasPro", "int null");  //0- NAO, ELSE SIM

            FuncoesDB.ExecStatement( db, "Update Configura Set UsaCodBarrasCli=0 Where UsaCodBarrasCli Is Null");
            FuncoesDB.ExecStatement( db, "Update Configura Set UsaCodBarrasPro=0 Where UsaCodBarrasPro Is Null");

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {

            // Ignores both version numbers: an upgrade from any older version replays the full
            // list.
            CreateAlterTables( db);


        }


    }





}
