/*
 * Runs a client lookup screen that returns the chosen client's Codigo and Descricao to its caller
 * through setResult. A ViewFlipper holds four pages: a grid of first letters, a grid of two-letter
 * prefixes, a text search form and a result list. After the first layout pass, the measured widths
 * of two sizing buttons set the cell size. LoadBotoes then fills the letter grid from the Clientes
 * table. Tapping a letter builds the prefix grid, and tapping a prefix or pressing the search
 * button runs LoadClientes, whose rows lvwAdapter shows. The tasks, the adapter and the back
 * navigation share mClientes, dbe and mLastLayoutKey.
 */
package pt.elsif.verbapad;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;

public class Act_PesqClientes extends Activity {

    /**
     * Keys for the four flipper pages; FlipToLayout maps them to children 0 to 3 in this order, so
     * they must match the child order in act_pesqclientes.
     */
    private static final String lo_Key_PESQ_AZ = "AZ";
    private static final String lo_Key_PESQ_AA_ZZ = "AA_ZZ";
    private static final String lo_Key_PESQ_TEXT = "TEXT";
    private static final String lo_Key_RESULT = "RESULT";


    // LAYOUTS
    private ViewFlipper vFlip;
    /**
     * Target containers that LoadBotoes clears and refills with rows of letter buttons, one for
     * single letters and one for two-letter prefixes.
     */
    private LinearLayout loPesqA_Z;
    private LinearLayout loPesqAA_ZZ;
    private ListView mLvwClientes;

    private EditText txtCodigo;
    private EditText txtNome;
    private EditText txtContribuinte;
    private EditText txtTelefone;
    private EditText txtTelemovel;
    private EditText txtObservacoes;
    private EditText txtDescricaoOutra;

    private Button butPesquisar;

    // BASE
    private Context mctx;
    private DB_Empresa dbe;
    private ServiceConnect msrv;
    private CT_WindowTop ctw;

    private boolean mLoadingGrupos = false;
    private boolean mLoadingFam = false;
    private String mClienteOri = "";
    private boolean mParaMudanca = false;
    /**
     * Pixel widths of the hidden sizing buttons, read once in the global layout listener;
     * LoadBotoes uses them as the minimum square cell size for one-letter and two-letter buttons.
     */
    private float measureAZ = 0;
    private float measureAAZZ = 0;
    /**
     * Set only on the back path that returns an empty result, so that onPause does not then
     * replace that result with RESULT_CANCELED.
     */
    private boolean mFinish = false;
    /**
     * Filled on a background thread by LoadClientes and read by lvwAdapter; each search replaces
     * the whole list.
     */
    private ArrayList<Cliente> mClientes;
    private boolean mWaitResult = false;
    private boolean mMeasured = false;
    private lvwAdapter mAdapter = null;

    /**
     * Written by LoadClientes: true after a form search, false after a prefix-button search.
     * onBackPressed uses it to pick which page the result list goes back to.
     */
    private boolean mLoadFromTextPesq = false;


    /**
     * Key of the page now shown; it is also the fallback when FlipToLayout gets a blank key, and
     * it drives both back handlers.
     */
    private String mLastLayoutKey = "";
    /**
     * The key is upper-cased first, so "result" and "RESULT" select the same page. A blank key
     * re-shows the last page, and an unknown key leaves the flipper as it is but is still stored
     * as the last key.
     */
    private void FlipToLayout(String key) {
        key = key.toUpperCase();
        if (key.trim().length() == 0)
            key = mLastLayoutKey;
        if (key.equals(lo_Key_PESQ_AZ)) {
            vFlip.setDisplayedChild(0);
        } else if (key.equals(lo_Key_PESQ_AA_ZZ)) {
            vFlip.setDisplayedChild(1);
        } else if (key.equals(lo_Key_PESQ_TEXT)) {
            vFlip.setDisplayedChild(2);
        } else if (key.equals(lo_Key_RESULT)) {
            vFlip.setDisplayedChild(3);
        }
        mLastLayoutKey = key;
    }
    /**
     * Back action of the window-top button, separate from the hardware back key: the text form
     * goes to the letter grid, and either letter grid goes to the text form.
     */
    private void layout_Back(){
        if (mLastLayoutKey.equals(lo_Key_PESQ_TEXT)) {
            FlipToLayout(lo_Key_PESQ_AZ);
        }else if (mLastLayoutKey.equals(lo_Key_RESULT)) {
            FlipToLayout("");
        }else{
            FlipToLayout(lo_Key_PESQ_TEXT);
        }
    }

    /**
     * Builds the launch intent; onCreate reads the same "paramudanca" and "clienteori" extras back
     * into mParaMudanca and mClienteOri.
     */
    public static Intent getBaseIntent(Context ctx, boolean paraMudanca, String clienteOri) {
        Intent intent = new Intent(ctx, Act_PesqClientes.class);
        intent.putExtra("paramudanca", paraMudanca);
        intent.putExtra("clienteori", clienteOri);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the orientation helper reports true, setup stops here and no view, database or
        // listener is set up.
        if (MainMod.SetActivityOrientation(this))
            return;

        // BASE
        mctx = this;
        dbe = new DB_Empresa(mctx, MainMod.DB_EmpresaName);

        setContentView(R.layout.act_pesqclientes);

        vFlip = (ViewFlipper) findViewById(R.id.vFlip);
        vFlip.setOutAnimation(mctx, android.R.anim.fade_out);
        vFlip.setInAnimation(mctx, android.R.anim.fade_in);


        ctw = (CT_WindowTop) findViewById(R.id.ctWindowTop);
        loPesqA_Z = (LinearLayout) findViewById(R.id.loPesqA_Z);
        loPesqAA_ZZ = (LinearLayout) findViewById(R.id.loPesqAA_ZZ);
        mLvwClientes = (ListView) findViewById(R.id.lvwClientes);

        txtCodigo = (EditText) findViewById(R.id.txtCodigo);
        txtNome = (EditText) findViewById(R.id.txtNome);
        txtContribuinte = (EditText) findViewById(R.id.txtContribuinte);
        txtTelefone = (EditText) findViewById(R.id.txtTelefone);
        txtTelemovel = (EditText) findViewById(R.id.txtTelemovel);
        txtObservacoes = (EditText) findViewById(R.id.txtObservacoes);
        txtDescricaoOutra = (EditText) findViewById(R.id.txtDescricaoOutra);
        butPesquisar = (Button) findViewById(R.id.butPesquisar);

        // The form search passes an empty letter, which makes LoadClientes build its filter from
        // the form fields rather than from a prefix.
        butPesquisar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoadClientes loadClientes = new LoadClientes("", txtCodigo.getText().toString(), txtNome.getText().toString(), txtContribuinte.getText().toString(),
                        txtTelefone.getText().toString(), txtTelemovel.getText().toString(), txtObservacoes.getText().toString(),
                        txtDescricaoOutra.getText().toString());
                loadClientes.execute();
            }
        });


        // The grid cannot be sized until the sizing buttons have real widths, which exist only
        // after layout. The listener stays attached and fires on every layout pass, so mMeasured
        // makes the measuring and the first grid load happen once.
        ViewTreeObserver btnTreeA = findViewById(R.id.butMeasureAZ).getViewTreeObserver();
        btnTreeA.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!mMeasured) {
                    Button btnAZ = (Button) findViewById(R.id.butMeasureAZ);
                    measureAZ = btnAZ.getWidth();
                    Button btnAAZZ = (Button) findViewById(R.id.butMeasureAAZZ);
                    measureAAZZ = btnAAZZ.getWidth();
                    mMeasured = true;
                    LoadBotoes loadAZ = new LoadBotoes(false, loPesqA_Z, "");
                    loadAZ.execute();
                }
            }
        });


        ctw.initBase(Funcoes.bitmap_drawableToBitmap(mctx, R.drawable.appbar_magnify_48), "Pesquisa de Clientes", "", Funcoes.bitmap_drawableToBitmap(mctx, R.drawable.appbar_magnify_48), 0, true);
        MainMod.SetActivityBackground(Act_PesqClientes.this);

        Intent it = getIntent();
        mParaMudanca = it.getBooleanExtra("paramudanca", false);
        mClienteOri = it.getStringExtra("clienteori");

        ctw = (CT_WindowTop) findViewById(R.id.ctWindowTop);
        ctw.setOnButtonClickListener( new CT_WindowTop.onButtonClickListener() {
            @Override
            public void onButtonClick(View v) {
                layout_Back();
            }
        });

    }

    /**
     * Leaving the screen any other way, such as to another app, closes the database and ends the
     * activity with RESULT_CANCELED, unless mFinish or mWaitResult is already set.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (!mFinish) {
            if (!mWaitResult) {
                // FECHAR BD
                Funcoes.DbEmp_Close(dbe);
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Hardware back walks up the search levels: results go to the form or to the prefix grid,
        // depending on how they were loaded, and the prefix grid goes to the letter grid. Only
        // from the letter grid or the form does it close the screen.
        if (mLastLayoutKey.equals(lo_Key_RESULT)){
            if (mLoadFromTextPesq)
                FlipToLayout(lo_Key_PESQ_TEXT);
            else
                FlipToLayout(lo_Key_PESQ_AA_ZZ);
        }else if (mLastLayoutKey.equals(lo_Key_PESQ_AA_ZZ)){
            FlipToLayout(lo_Key_PESQ_AZ);
        }else{
            // The flag is set before finish so that the onPause which follows keeps this RESULT_OK
            // with empty Codigo and Descricao instead of cancelling.
            mFinish = true;
            // FECHAR BD
            Funcoes.DbEmp_Close(dbe);
            Intent returnIntent = new Intent();
            returnIntent.putExtra("Codigo", "");
            returnIntent.putExtra("Descricao", "");
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Stores the current page key under the setting "LastPesq" whenever a launched activity
        // returns.
        Funcoes.void_SaveSetting_String(mctx, "LastPesq", mLastLayoutKey);
    }

    /*============ BOTOES ===========*/
    private class LoadBotoes extends AsyncTask<Void, Void, Void> {
        /**
         * Builds one grid of letter buttons. Level one (mAA_ZZ false) holds distinct first
         * letters; level two holds the distinct two-character prefixes under mLetraSel. The query
         * runs off the UI thread and the buttons are built in onPostExecute.
         */
        private LinearLayout mLoParent;
        private ArrayList<String> mLetras;
        private String mLetraSel = "";
        private boolean mAA_ZZ = false;
        private ProgressDialog pgDial;

        public LoadBotoes(boolean aaZZ, LinearLayout loParent, String sLetra) {
            super();
            mAA_ZZ = aaZZ;
            mLoParent = loParent;
            // The parent is cleared in the constructor, which runs on the UI thread, so a second
            // visit to a level never stacks old buttons under new ones.
            mLoParent.removeAllViews();
            mLetraSel = sLetra;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pgDial = new ProgressDialog(mctx);
            pgDial.setTitle("Aguarde por Favor");
            pgDial.setMessage("Carregando Conteudos");
            pgDial.setIndeterminate(true);
            // Not cancelable, so the user cannot act on the grid while it is half built.
            pgDial.setCancelable(false);
            pgDial.show();
        }

        @Override
        protected Void doInBackground(Void... p1) {

            mLetras = new ArrayList<String>();

            Cursor qryFam = null;

            try {
                dbe.open();
                String lSql = "";
                ArrayList<String> lPars = new ArrayList<String>();
                // Level one lists every distinct upper-cased first letter of non-Diversos clients.
                // Level two adds the chosen letter itself as the first button, so a single tap can
                // list every client under that letter, followed by the two-character prefixes that
                // start with it.
                if (!mAA_ZZ) {
                    lSql = "Select distinct upper(substr(Descricao,1,1)) as Letra from Clientes Where Clientes.Diversos = '0' ";
                } else {
                    lSql = "Select distinct upper(substr(Descricao,1,2)) as Letra from Clientes Where Clientes.Diversos = '0' and upper(substr(Descricao,1,1))=?";
                    lPars.add(mLetraSel);
                    mLetras.add(mLetraSel);
                }

                lSql = lSql + "Order By Letra";

                qryFam = dbe.Database().rawQuery(lSql, lPars.toArray(new String[0]));
                // On a query error the trace is printed and whatever letters were read so far are
                // still shown, so the grid may be short or empty rather than failing.
                while (qryFam.moveToNext()) {
                    // A client without a description has no letter.
                    if (!qryFam.isNull(qryFam.getColumnIndex("Letra")))
                        mLetras.add(qryFam.getString(qryFam.getColumnIndex("Letra")).toUpperCase());
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (qryFam != null)
                    qryFam.close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            TextPaint txtP = new TextPaint();
            txtP.setTextSize(20);
            int itsWidth = Funcoes.displaymetrics_GetDisplayMetrics((Activity) mctx).widthPixels;
            float itMin = measureAZ;
            if (mAA_ZZ)
                itMin = measureAAZZ;
            // The screen width is divided by a float, so the floor gives whole cells per row. For
            // example, a 1080 px width with 200 px cells gives 5 per row.
            int itPerLine = Double.valueOf(Math.floor(itsWidth / itMin)).intValue();
            // spread the leftover width across the buttons of a row
            float diff = itsWidth - (itMin * itPerLine);
            if (diff > 0) {
                float sobra = itsWidth - (itMin * itPerLine);
                float adic = sobra / itPerLine;
                itMin += adic;
            }

            LinearLayout ln = new LinearLayout(mctx);
            ln.setOrientation(LinearLayout.HORIZONTAL);
            ln.setLayoutParams(new LinearLayout.LayoutParams
                    (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            mLoParent.addView(ln);

            int x = 0;
            for (int i = 0; i < mLetras.size(); i++) {
                Button lbtn = new Button(mctx);
                lbtn.setTextSize(20);
                lbtn.setMinWidth(0);
                lbtn.setMinHeight(0);
                lbtn.setText(mLetras.get(i));
                // Width and height both use the cell size, so the buttons are square.
                lbtn.setWidth(Double.valueOf(itMin).intValue());
                lbtn.setHeight(Double.valueOf(itMin).intValue());
                lbtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // On level one the tap opens level two for that letter. On level two the
                        // button text, either the lone letter or a two-character prefix, becomes
                        // the prefix filter for LoadClientes.
                        if (!mAA_ZZ) {
                            LoadBotoes loadAA = new LoadBotoes(true, loPesqAA_ZZ, ((Button) v).getText().toString());
                            loadAA.execute();
                        } else {
                            LoadClientes loadClientes = new LoadClientes(((Button) v).getText().toString(), "", "", "", "", "", "", "");
                            loadClientes.execute();
                        }
                    }
                });
                ln.addView(lbtn);
                x += 1;
                // A new row starts after every itPerLine buttons. When the letter count is an
                // exact multiple, this leaves one empty trailing row.
                if (x >= itPerLine) {
                    x = 0;
                    ln = new LinearLayout(mctx);
                    ln.setOrientation(LinearLayout.HORIZONTAL);
                    ln.setLayoutParams(new LinearLayout.LayoutParams
                            (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    mLoParent.addView(ln);
                }
            }
            pgDial.dismiss();

            // The grid is shown only after it is filled and the dialog is dismissed, so the user
            // never sees a half-built page.
            if (!mAA_ZZ)
                FlipToLayout(lo_Key_PESQ_AZ);
            else
                FlipToLayout(lo_Key_PESQ_AA_ZZ);
        }
    }

    /*============ CLIENTES ===========*/
    private class LoadClientes extends AsyncTask<Void, Void, Void> {

        /**
         * Search criteria copied in the constructor. A non-blank mLetra selects prefix mode and
         * the other fields are ignored; otherwise each non-empty field adds one AND condition.
         */
        private String mLetra = "";
        private String mCodigo = "";
        private String mNome = "";
        private String mContribuinte = "";
        private String mTelefone = "";
        private String mTelemovel = "";
        private String mObservacoes = "";
        private String mDescricaoOutra = "";

        private ProgressDialog pgDial;

        public LoadClientes(String letra, String codigo, String nome, String contribuinte,
                            String telefone, String telemovel, String observacoes, String descricaoOutra) {
            super();
            mLetra = letra;
            mCodigo = codigo;
            mNome = nome;
            mContribuinte = contribuinte;
            mTelefone = telefone;
            mTelemovel = telemovel;
            mObservacoes = observacoes;
            mDescricaoOutra = descricaoOutra;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pgDial = new ProgressDialog(mctx);
            pgDial.setTitle("Aguarde por Favor");
            pgDial.setMessage("Carregando Conteudos");
            pgDial.setIndeterminate(true);
            pgDial.setCancelable(false);
            pgDial.show();
        }

        @Override
        protected Void doInBackground(Void... p1) {

            // A fresh list is made for each search, so results never merge across searches; on a
            // query error it holds the rows read before the failure.
            mClientes = new ArrayList<Cliente>();

            Cursor qryCli = null;

            try {
                ArrayList<String> lPars = new ArrayList<String>();
                String lCols =
                        "Clientes.NumRegisto" +
                        ", Clientes.Codigo" +
                        ", Clientes.Descricao" +
                        ", Clientes.Contribuinte" +
                        ", Clientes.Morada" +
                        ", Clientes.Local" +
                        ", Clientes.Telefone" +
                        ", Clientes.Telemovel" +
                        ", Clientes.Observa" +
                                ", Clientes.DescricaoOutra";
                String lSql = "Select " + lCols + " From Clientes Where Clientes.Diversos='0' ";

                // In prefix mode the substring length is bound as a parameter equal to the prefix
                // length. For example, "AB" becomes upper(substr(Descricao,1,2))='AB', and "A"
                // compares only the first character.
                if (mLetra.trim().length() != 0){
                    mLoadFromTextPesq = false;
                    lSql = "Select " + lCols + " From Clientes Where Clientes.Diversos='0' " + " and upper(substr(Clientes.Descricao,1,?))=?";
                    lPars.add(String.valueOf(mLetra.length()));
                    lPars.add(mLetra);
                }else {
                    // With every field empty, no condition is added and the query returns all
                    // non-Diversos clients ordered by Descricao.
                    mLoadFromTextPesq = true;
                    if (mCodigo.trim().length() != 0) {
                        // The code is rewritten to length 10 by Funcoes.string_Zerar only when
                        // Config_ZeraCli is 1, and it is then matched exactly, not with LIKE.
                        if (MainMod.Config_ZeraCli == 1)
                            mCodigo = Funcoes.string_Zerar(mCodigo, 10);
                        lSql = lSql + " and Clientes.Codigo =?";
                        lPars.add(mCodigo);
                    }
                    if (mNome.trim().length() != 0) {
                        // Name, observations and other description match anywhere in the column
                        // (%text%). Contribuinte and both phone numbers match only as prefixes
                        // (text%).
                        mNome = "%" + mNome + "%";
                        lSql = lSql + " and Clientes.Descricao Like ?";
                        lPars.add(mNome);
                    }
                    // These three fields check the raw length, not the trimmed one, so a field
                    // holding only spaces still adds a filter, such as " %".
                    if (mContribuinte.length() != 0) {
                        mContribuinte = mContribuinte + "%";
                        lSql = lSql + " and Clientes.Contribuinte Like ?";
                        lPars.add(mContribuinte);
                    }
                    if (mTelefone.length() != 0) {
                        mTelefone = mTelefone + "%";
                        lSql = lSql + " and Clientes.Telefone Like ?";
                        lPars.add(mTelefone);
                    }
                    if (mTelemovel.length() != 0) {
                        mTelemovel = mTelemovel + "%";
                        lSql = lSql + " and Clientes.Telemovel Like ?";
                        lPars.add(mTelemovel);
                    }
                    if (mObservacoes.trim().length() != 0) {
                        mObservacoes = "%" + mObservacoes + "%";
                        lSql = lSql + " and Clientes.Observa  Like ?";
                        lPars.add(mObservacoes);
                    }
                    if (mDescricaoOutra.trim().length() != 0) {
                        mDescricaoOutra = "%" + mDescricaoOutra + "%";
                        lSql = lSql + " and Clientes.DescricaoOutra Like ?";
                        lPars.add(mDescricaoOutra);
                    }
                }

                lSql = lSql + " Order By Clientes.Descricao ";

                // Every user value goes in as a bound parameter; the SQL string holds only fixed
                // text and "?" placeholders.
                qryCli = dbe.Database().rawQuery(lSql, lPars.toArray(new String[0]));
                while (qryCli.moveToNext()) {
                    Cliente cli = new Cliente();
                    cli.Codigo = qryCli.getString(qryCli.getColumnIndex("Codigo"));
                    cli.Descricao = qryCli.getString(qryCli.getColumnIndex("Descricao"));
                    cli.Contribuinte = qryCli.getString(qryCli.getColumnIndex("Contribuinte"));
                    cli.Morada = qryCli.getString(qryCli.getColumnIndex("Morada"));
                    cli.Local = qryCli.getString(qryCli.getColumnIndex("Local"));
                    cli.Telefone = qryCli.getString(qryCli.getColumnIndex("Telefone"));
                    cli.Telemovel = qryCli.getString(qryCli.getColumnIndex("Telemovel"));
                    cli.Observacoes = qryCli.getString(qryCli.getColumnIndex("Observa"));
                    mClientes.add(cli);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (qryCli != null)
                    qryCli.close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            // The dialog is dismissed and the result page shown before the adapter is attached. A
            // new adapter is made for each search because mClientes now points to a new list.
            pgDial.dismiss();
            FlipToLayout(lo_Key_RESULT);
            mAdapter = new lvwAdapter();
            mLvwClientes.setAdapter(mAdapter);
        }
    }


    /**
     * Shows mClientes one row per client, and the row's select button ends the activity with that
     * client as the result.
     */
    private class lvwAdapter extends BaseAdapter {

        public int getCount() {
            return mClientes.size();
        }

        public Object getItem(int i) {
            return mClientes.get(i);
        }

        public long getItemId(int i) {
            // The item id is just the row position, because the rows carry no stable key.
            return i;
        }

        public View getView(int i, View convertView, ViewGroup parent) {
            // Rows are inflated only when there is no recycled view. setId runs only at inflation,
            // so a recycled row keeps the id of the position it was first made for.
            if (convertView == null) {
                LayoutInflater li = (LayoutInflater) mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = li.inflate(R.layout.lv_pesq_clientes_row, null);
                convertView.setId(i);
            }

            final Cliente cli = mClientes.get(i);
            Button butSel = (Button) convertView.findViewById(R.id.butSeleccionar);
            TextView tvDescricao = (TextView) convertView.findViewById(R.id.tvDescricao);
            TextView tvContribuinte = (TextView) convertView.findViewById(R.id.tvContribuinte);
            TextView tvMorada = (TextView) convertView.findViewById(R.id.tvMorada);
            TextView tvLocal = (TextView) convertView.findViewById(R.id.tvLocal);
            TextView tvTelefone = (TextView) convertView.findViewById(R.id.tvTelefone);
            TextView tvTelemovel = (TextView) convertView.findViewById(R.id.tvTelemovel);
            TextView tvCodigo = (TextView) convertView.findViewById(R.id.tvCodigo);
            TextView tvObservacoes = (TextView) convertView.findViewById(R.id.tvObservacoes);

            // The position is stored as the tag and the listener is set again on each bind, so a
            // recycled row returns the client it now shows rather than the one it was built for.
            butSel.setTag(String.valueOf(i));
            butSel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The database is closed before the result is set and the activity finishes,
                    // as on the other exit paths.
                    Funcoes.DbEmp_Close(dbe);
                    Cliente cli = mClientes.get(Integer.valueOf(v.getTag().toString()));
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("Codigo", cli.Codigo);
                    returnIntent.putExtra("Descricao", cli.Descricao);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            });
            // All eight text views are set on every bind; skipping any one would leave a value
            // from the row's previous client in a recycled view.
            tvDescricao.setText(cli.Descricao);
            tvContribuinte.setText(cli.Contribuinte);
            tvMorada.setText(cli.Morada);
            tvLocal.setText(cli.Local);
            tvTelefone.setText(cli.Telefone);
            tvTelemovel.setText(cli.Telemovel);
            tvCodigo.setText(cli.Codigo);
            tvObservacoes.setText(cli.Observacoes);
            return convertView;
        }
    }


}
