/*
 * Shows a dialog for searching a table of codes and descriptions in a local database and returning
 * the chosen row, with an option to first refresh that table from a SOAP web service. The
 * constructors store the table, title, initial text and database name, then initDialog builds the
 * list, a parameterised LIKE query and the button handlers, and runs the search at once if initial
 * text was given. The fetch button starts GetTabelasFromServer, which writes the Base64-decoded
 * reply to the transfer database file and copies its Codigo and Descricao columns into the
 * destination database. When at least one row was read, it repeats the search on the UI thread. Ok
 * and Cancel report through OnDialogResultListener and then dismiss the dialog.
 */
package pt.elsif.verbapad;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ConnectException;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * The selection is handed back only through the OnDialogResultListener callback, so callers must
 * register a listener before the user presses Ok or Cancel.
 */
public class Dlg_PesqTabelas extends Dialog{


    /**
     * Points to this same object, so the anonymous click listeners and the inner task can reach
     * the dialog's private members.
     */
    private Dlg_PesqTabelas thisInstance;
    private Context mctx;
    private TextView tvTitle;
    private ImageButton butOk;
    private ImageButton butCancelar;
    private ImageButton butPesq;
    private ImageButton butBuscar;
    /**
     * Goes unquoted into SQL text, both in the local query and in the copy step, and is also sent
     * to the service as ListaTabelas, so it must be a plain table name.
     */
    private String mTabela = "";
    /**
     * When false, the fetch button is greyed and disabled, so the server import cannot be started.
     */
    private boolean mAllowGet = false;
    private ListViewManager lvwRecs;
    private EditText txtPesq;
    private String mTitulo = "";
    private String mIniContent = "";
    private boolean mCancel = false;
    private boolean mButtonClick = false;
    /**
     * Names the database the list reads from and also picks which local database receives the
     * fetched rows.
     */
    private String mDBName = "";
    private OnDialogResultListener mResultListener;

    /**
     * Identical to the constructor below except that it passes a theme to Dialog; both finish with
     * initDialog, so the views exist as soon as the object is built.
     */
    public Dlg_PesqTabelas(Context context, int theme, String Tabela, boolean AllowGet, String Titulo, String Inicontent, String DBName){
        super(context, theme);
        mctx = context;
        mTabela = Tabela;
        mAllowGet = AllowGet;
        this.thisInstance = this;
        this.mTitulo = Titulo;
        this.mIniContent = Inicontent;
        this.mDBName = DBName;
        initDialog();
    }

    public Dlg_PesqTabelas(Context context, String Tabela, boolean AllowGet, String Titulo, String Inicontent, String DBName){
        super(context);
        mctx = context;
        mTabela = Tabela;
        mAllowGet = AllowGet;
        this.thisInstance = this;
        this.mTitulo = Titulo;
        this.mIniContent = Inicontent;
        this.mDBName = DBName;
        initDialog();
    }

    public void setOnDialogResultListener(OnDialogResultListener l){
        this.mResultListener = l;
    }

    /**
     * setContentView has to run before the findViewById calls, otherwise they would return null
     * and the setup calls below would fail.
     */
    private void initDialog(){

        //APLICA O LAYOUT
        this.setContentView(R.layout.dlg_pesqtabelas);

        //Instancia todos os objectos
        this.tvTitle = (TextView)findViewById(R.id.tvContentDesc);
        this.butOk = (ImageButton)findViewById(R.id.butOk);
        this.butCancelar = (ImageButton)findViewById(R.id.butCancelar);
        this.butPesq = (ImageButton)findViewById(R.id.butPesq);
        this.butBuscar = (ImageButton)findViewById(R.id.butBuscar);
        this.lvwRecs = (ListViewManager)findViewById(R.id.lvwRecs);
        this.txtPesq = (EditText)findViewById(R.id.txtPesq);

        //Alimenta o objecto do Titulo com o texto enviado
        this.tvTitle.setText(this.mTitulo);

        // Any initial text set here triggers an automatic search at the end of initDialog.
        this.txtPesq.setText(mIniContent);

        //Seta as propriedades da lista
        this.lvwRecs._setDbName(this.mDBName);
        this.lvwRecs._setRowHeight(80);
        this.lvwRecs._setCabHeight(50);
        this.lvwRecs._setPermanentSelector(true);
        this.lvwRecs._setBackColor(mctx.getResources().getColor(R.color.lightgrey_lesstransp));
        this.lvwRecs._setTextcolor(mctx.getResources().getColor(R.color.white));

        //Seta as colunas que vão aparecer
        ListViewColumn lvc0 = new ListViewColumn("Codigo", "Código", 120, 0, 0, "", 0);
        this.lvwRecs._addColumn(lvc0);
        ListViewColumn lvc1 = new ListViewColumn("Descricao", "Descrição", 100, 0, 0, "", 0, false, true);
        this.lvwRecs._addColumn(lvc1);

        //Compoe o SQL
        String strSQL = "Select NumRegisto, Codigo, Descricao from " + this.mTabela;
        // Both placeholders are bound in order to the same pattern by the search button, so a row
        // matches if either its code or its description contains the text.
        String strSQLWhere = strSQL + " Where (Codigo Like ?) or (Descricao Like ? )";
        String strSQLOrd = strSQLWhere + " Order By Descricao";
        this.lvwRecs._setSQLStatement(strSQLOrd);


        // The disabled look comes from converting the button's drawable to a grayscale bitmap, not
        // from a separate image.
        if (mAllowGet == false){
            //Tem de colocar o botao buscar a preto e branco porque está desativo!
            Bitmap bmp = Funcoes.bitmap_drawableToBitmap(this.butBuscar.getDrawable());
            bmp = Funcoes.bitmap_toGrayscale(bmp);
            this.butBuscar.setImageBitmap(bmp);
            this.butBuscar.setEnabled(false);
        }

        //************ DEFINE EVENTOS **************
        this.butPesq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Wrapping the text in % makes LIKE a substring match, so "ab" becomes "%ab%".
                // Empty text gives "%%", which matches every non-null value.
                String parPesq = "%" + txtPesq.getText().toString() + "%";
                lvwRecs._setSQLWherePars( new String []{parPesq, parPesq } );
                lvwRecs._Load();
            }
        });


        this.butBuscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // An AsyncTask instance can run only once, so each click needs a new task.
                GetTabelasFromServer getTabelasFromServer = new GetTabelasFromServer();
                getTabelasFromServer.execute();

            }
        });

        this.butCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is told false with empty strings before the dialog closes.
                mButtonClick = true;
                mCancel = true;
                if (thisInstance.mResultListener != null){
                    thisInstance.mResultListener.onDialogDismiss(false, "", "");
                }
                dismiss();
            }
        });


        this.butOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean reg = false;
                String cod = "";
                String desc = "";
                // With an empty list, reg stays false and both strings stay empty. Otherwise the
                // values come from _getStringColumnValue for the Codigo and Descricao columns.
                if (thisInstance.lvwRecs._getRecordCount() != 0){
                    reg = true;
                    cod = thisInstance.lvwRecs._getStringColumnValue("Codigo");
                    desc = thisInstance.lvwRecs._getStringColumnValue("Descricao");
                }

                mButtonClick = true;
                mCancel = false;
                if (thisInstance.mResultListener != null){
                    thisInstance.mResultListener.onDialogDismiss(reg, cod, desc);
                }
                dismiss();


            }
        });



        // performClick runs the same handler as a tap, so the dialog opens already filtered by the
        // initial text.
        if (this.txtPesq.getText().toString().length() > 0) {
            this.butPesq.performClick();
        }

    }

    /**
     * reg says whether the list had any rows when Ok was pressed; Cancel always reports false with
     * empty strings.
     */
    public interface OnDialogResultListener{
        void onDialogDismiss(boolean reg, String Cod, String Desc);
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread,
     * and the fields below carry state between them.
     */
    private class GetTabelasFromServer extends AsyncTask <Void, Void, Void>{

        private String mPesq = "";
        /**
         * A non-empty value here makes onPostExecute show a failure toast.
         */
        private String mLastErrorMsg = "";
        /**
         * Set once a row is read from the transfer table, which makes onPostExecute rerun the
         * local search.
         */
        private boolean mInsert = false;

        private ProgressDialog diag;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //Inicializa variaveis
            this.mPesq = thisInstance.txtPesq.getText().toString();
            // The Pars value separates its pairs with ';', so semicolons in the search text become
            // wildcards: "a;b" is sent as "a%b".
            this.mPesq = this.mPesq.replace(";", "%");

            //Mostra form. de espera
            diag = new ProgressDialog(mctx);
            diag.setTitle("Aguarde por favor");
            // Cannot be cancelled by the user; it is closed only in onPostExecute.
            diag.setCancelable(false);

            diag.setMessage("Recolhendo Registos do Servidor...");
            diag.setIndeterminate(true);
            diag.show();

        }

        @Override
        protected Void doInBackground(Void... voids) {

                ServiceConnect sc = new ServiceConnect(mctx, MainMod.WS_ServerAddress);
                // If the reply is not "in", the task ends with no error message, so onPostExecute
                // neither shows a toast nor refreshes the list.
                String strIsAlive = sc.isAlive("in");
                if ("in".equals(strIsAlive) == false) {
                    return null;
                }

            this.mLastErrorMsg = "";
            final String NAMESPACE = "http://pt.elsif.verba/verbapadservice";
            final String URL = MainMod.WS_ServerAddress;
            final String METHOD_NAME = "GetTabelas";
            final String SOAP_ACTION = "http://pt.elsif.verba/verbapadservice/IVerbaPadService/" + METHOD_NAME;


            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);



            //enviar os parâmetros para o web service
            PropertyInfo pi0 = new PropertyInfo();
            pi0.setName("sqlServer");
            pi0.setValue(MainMod.WS_SQLServer);
            request.addProperty(pi0);

            PropertyInfo pi1 = new PropertyInfo();
            pi1.setName("dbName");
            pi1.setValue(MainMod.WS_SQLDataBase);
            request.addProperty(pi1);

            PropertyInfo pi2 = new PropertyInfo();
            pi2.setName("uid");
            pi2.setValue(MainMod.WS_SQLLogin);
            request.addProperty(pi2);

            PropertyInfo pi3 = new PropertyInfo();
            pi3.setName("pwd");
            pi3.setValue(MainMod.WS_SQLPwd);
            request.addProperty(pi3);

            PropertyInfo pi4 = new PropertyInfo();
            pi4.setName("ListaTabelas");
            pi4.setValue(mTabela);
            request.addProperty(pi4);

            PropertyInfo pi5 = new PropertyInfo();
            pi5.setName("Pars");
            String fld1 = "tabcodigo";
            String fld2 = "tabdescricao";
            // For search text "ab" this sends "tabcodigo=ab;tabdescricao=ab".
            pi5.setValue(fld1 + "=" + this.mPesq + ";" + fld2 + "=" + this.mPesq);
            request.addProperty(pi5);

            PropertyInfo pi6 = new PropertyInfo();
            pi6.setName("fontSize");
            pi6.setValue(String.valueOf(MainMod.Config_FtSize));
            request.addProperty(pi6);

            PropertyInfo pi7 = new PropertyInfo();
            pi7.setName("mvNum");
            pi7.setValue(MainMod.Verba_AppVer);
            request.addProperty(pi7);


     // Declare the version of the SOAP request
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER11);

            // Switches ksoap2 to the encoding style that .NET services expect.
            envelope.dotNet = true;

            //finaliza o envelope
            envelope.setOutputSoapObject(request);



            // 10 * 60 * 1000 gives a timeout of 600000 ms, which is ten minutes.
            HttpTransportSE transporte = new HttpTransportSE(URL, 10 * 60 * 1000);

            // This is a process-wide system property, so it also affects later HTTP connections
            // made elsewhere in the app.
            System.setProperty("http.keepAlive", "false");


            try
            {

                transporte.call(SOAP_ACTION, envelope);

                String x = envelope.getResponse().toString();
                byte[] b;

                // A reply starting with "exp_" in any letter case is an error text from the
                // service; it is kept and shown later with a lowercase "exp_" removed.
                if (x.toLowerCase().startsWith("exp_")){
                    mLastErrorMsg = x;
                    return null;
                }

                // Any other reply is taken as the Base64 text of a whole database file.
                b = Base64.decode(x);

                File arq = null;
                try {
                    // Points into the app's databases directory; FileOutputStream without append
                    // replaces any file already there.
                    String url = "//data/data/" + mctx.getPackageName() + "/databases/" + MainMod.DB_TransfTabName;
                    arq = new File(url);
                    // try-with-resources closes the stream even if the write throws, and the catch
                    // below then ends the task with that message.
                    try (FileOutputStream fs = new FileOutputStream(arq)) {
                        fs.write(b);
                    }
                } catch (Exception ec) {
                    mLastErrorMsg = ec.getMessage() != null ? ec.getMessage() : ec.toString();
                    return null;
                }

                //Abre a DB TransfTab *********************************************************
                //if ok Insere os registos na DB de destino
                mInsert = false;
                boolean blnDbDestinoIsConfig = false;
                boolean blnDbDestinoIsEmp = false;
                DB_Config dbDestConfig = null;
                DB_Empresa dbDestEmp = null;
                // Rows are copied into the configuration database when mDBName matches
                // "VerbaPadConfig.db" ignoring case, or into the company database when it matches
                // MainMod.DB_EmpresaName; the blnDbDestinoIs flags then pick which database is
                // opened, written and closed below.
                if (thisInstance.mDBName.toLowerCase().equals("VerbaPadConfig.db".toLowerCase())) {
                    dbDestConfig = new DB_Config(mctx, "VerbaPadConfig.db");
                    blnDbDestinoIsConfig = true;
                }else{
                    if (thisInstance.mDBName.toLowerCase().equals(MainMod.DB_EmpresaName.toLowerCase())) {
                        //Encripta o ficheiro da DB antes de o abrir
                        FuncoesDB_Enc.encryptDB(mctx, arq, MainMod.
                                getDeviceID_SoUsarNoDB_DeviceID(mctx));
                        dbDestEmp = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
                        blnDbDestinoIsEmp = true;
                    }
                }

                //Encripta a DB ja antes de a abrir o ficheiro
                FuncoesDB_Enc.encryptDB(mctx, arq, MainMod.
                        getDeviceID_SoUsarNoDB_DeviceID(mctx));

                // Opens the file just written under DB_TransfTabName, which is read as the source
                // of the rows.
                DB_TabTransf transf = new DB_TabTransf(mctx, MainMod.DB_TransfTabName);
                try{

                    // If neither flag is set, no destination is opened and the loop still reads
                    // rows, but nothing is inserted.
                    if (blnDbDestinoIsConfig == true){
                        dbDestConfig.open();
                    }else{
                        if (blnDbDestinoIsEmp == true){
                            dbDestEmp.open();
                        }
                    }

                    transf.open();
                    // Takes every column, but only Codigo and Descricao are copied, so the local
                    // table must have columns with those names.
                    String strSQL = "Select * from " + thisInstance.mTabela;
                    Cursor crsTab = transf.Database().rawQuery(strSQL, null);
                    ContentValues cv;

                    while (crsTab.moveToNext()){
                        // Set on the first row read, even if every insert then fails, so the list
                        // refresh still runs.
                        mInsert = true;
                        cv = new ContentValues();
                        cv.put("Codigo", crsTab.getString(crsTab.getColumnIndex("Codigo")));
                        cv.put("Descricao", crsTab.getString(crsTab.getColumnIndex("Descricao")));
                        // The per-row catch lets the remaining rows go on being copied when one
                        // insert throws.
                        try{
                            if (blnDbDestinoIsConfig == true){
                                dbDestConfig.Database().insert(thisInstance.mTabela, null, cv);
                            }else{
                                if (blnDbDestinoIsEmp == true) {
                                    dbDestEmp.Database().insert(thisInstance.mTabela, null, cv);
                                }
                            }
                        }catch (Exception e){
                            //Ignora falhas na inserção
                        }
                    }
                    crsTab.close();
                }catch (SQLException s){

                    // Only SQLException is caught here; the finally block still closes the
                    // databases before other exceptions reach the outer handlers.
                    mLastErrorMsg = s.getMessage() != null ? s.getMessage() : s.toString();
                }finally {
                    // Errors while closing are ignored so they cannot replace an earlier error
                    // message.
                    try {
                        if (blnDbDestinoIsConfig == true) {
                            if (dbDestConfig.Database().isOpen()){
                                dbDestConfig.Database().close();
                            }
                        }else{
                            if (blnDbDestinoIsEmp == true) {
                                if (dbDestEmp.Database().isOpen()){
                                    dbDestEmp.Database().close();
                                }
                            }

                        }
                        if (transf.Database().isOpen()) {
                            transf.Database().close();
                        }
                    }catch (Exception ec){

                    }
                }

            }

            catch(ConnectException conExc){
                // A failed connection gets a fixed message asking the user to check the server
                // settings and that the import service is available.
                mLastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
                return null;
            }
            catch (Exception e)
            {
                // Any other failure keeps its message; the toString fallback covers exceptions
                // that have no message.
                mLastErrorMsg = e.getMessage() != null ? e.getMessage() : e.toString();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The wait dialog is closed before the refresh and the toast, so neither is hidden
            // behind it.
            diag.dismiss();

            if (this.mInsert == true){
                // Reruns the local search with the current text, so newly copied rows appear in
                // the list.
                thisInstance.butPesq.performClick();
            }

            // The toast joins the fixed text directly to the error, as "Falha ao recolher os
            // registos." followed by the message.
            if (this.mLastErrorMsg.trim().length() > 0) {
                Toast.makeText(thisInstance.mctx, "Falha ao recolher os registos." +
                        this.mLastErrorMsg.replace("exp_",""),
                        Toast.LENGTH_SHORT).show();
            }

        }
    }

}
