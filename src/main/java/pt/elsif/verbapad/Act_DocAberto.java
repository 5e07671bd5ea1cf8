/*
 * Shows and edits the open order lines of one client. Loading runs in a fixed chain: SetImportaTab
 * starts an ImportaTabelas run for the client's open MovProduto lines, and when it finishes
 * LoadDocAberto reads them from the local database into mRecs and binds a fresh lvwDocAdapter. The
 * product-selection screen (request 5) returns lines that InsertProdutos sends to the service
 * before the chain reloads. Row buttons run PodeAlterarLinha, which may ask for confirmation, then
 * UpdateDadosLinha, which changes the line through the service. The mBusy flag, set by these
 * tasks, makes swipes, buttons and Back refuse to act while one is running.
 */
package pt.elsif.verbapad;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Result contract: RESULT_OK after the tables button, Back, or a closed document left empty.
 * RESULT_OK with a true "codbarras" extra after the barcode button. RESULT_CANCELED when the
 * screen is left without a result being awaited, or when product selection returns no data.
 */
public class Act_DocAberto extends Activity {

    private Context mctx;
    /**
     * Client code sent to every service call and to the import parameters. The empty default
     * remains when the intent carries no "Cliente" extra.
     */
    private String mCliente = "";
    private String mClienteDesc = "";

    private DB_Empresa dbe;
    /**
     * Current rows of the document. It is replaced as a whole by LoadDocAberto and by the edit
     * path of UpdateDadosLinha, always on the UI thread.
     */
    private ArrayList<Lancamento> mRecs;
    /**
     * Shared service client used by the insert and update tasks; its lastErrorMsg is read right
     * after each call.
     */
    private ServiceConnect mserv;

    /**
     * True from the creation of an InsertProdutos task until its onPostExecute; Back is ignored
     * silently while set.
     */
    private boolean mLancandoProdutos = false;
    /**
     * True while an import is running; Back is ignored silently while set.
     */
    private boolean mImportandoProdutos = false;

    /**
     * One progress dialog shared by InsertProdutos and LoadDocAberto. Whichever task creates it,
     * only LoadDocAberto dismisses it and clears it to null.
     */
    private ProgressDialog pgDial;
    private ImportaTabelas importa;

    /**
     * Set when the activity finishes itself, so onPause does not overwrite the result with
     * RESULT_CANCELED.
     */
    private boolean mFinish = false;
    /**
     * Set before starting a child activity for a result, so the pause it causes does not finish
     * this screen; onActivityResult clears it.
     */
    private boolean mWaitResult = false;
    /**
     * Touch-down point and screen width used to detect a horizontal swipe on the list.
     */
    private float initialX = 0, initialY = 0;    private int mScreenHSize = 0;

    private ListView lvwDoc;
    private lvwDocAdapter mAdapter;
    private Button butCodBarrasCli;
    private CT_WindowTop ctw;

    private ImageButton butSelMesas;
    private ImageButton butFechaDoc;

    private boolean mFromCodBarras = false;

    /**
     * Set by the background tasks while they run; UI actions check it and show a wait message
     * instead of acting.
     */
    private boolean mBusy = false;
    private boolean mMexendoLinha = false;


    public Act_DocAberto() {
    }

    /**
     * Builds the launch intent; onCreate reads the same three extras only when "Cliente" is
     * present.
     */
    public static Intent getBaseIntent(Context ctx, String vmCliente, String vmClienteDesc, boolean vmFromCodBarras) {
        Intent intent = new Intent(ctx, Act_DocAberto.class);
        intent.putExtra("Cliente", vmCliente);
        intent.putExtra("ClienteDesc", vmClienteDesc);
        intent.putExtra("FromCodBarras", vmFromCodBarras);
        return intent;
    }

    @Override
    protected void onPause() {
        super.onPause();

        Funcoes.DbEmp_Close(dbe);
        // Leaving the screen in any other way, for example by going to the home screen, closes it
        // as cancelled. Pauses caused by its own child activities or by its own finish are
        // excluded.
        if (!mFinish && !mWaitResult) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Funcoes.DbEmp_Close(dbe);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When this helper returns true, onCreate stops here and none of the views or tasks below
        // are set up.
        if (MainMod.SetActivityOrientation(this))
            return;

        mctx = Act_DocAberto.this;
        dbe = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
        Intent intent = getIntent();

        mserv = new ServiceConnect(mctx, MainMod.WS_ServerAddress);

        // Screen width in pixels; a swipe must cover a third of it to count.
        mScreenHSize = Funcoes.GetDisplayMetrics(this).widthPixels;

        setContentView(R.layout.act_docaberto);
        MainMod.SetActivityBackground(this);

        if (intent.hasExtra("Cliente")) {
            mCliente = intent.getStringExtra("Cliente");
            mClienteDesc = intent.getStringExtra("ClienteDesc");
            mFromCodBarras = intent.getBooleanExtra("FromCodBarras", false);
        }

        lvwDoc = findViewById(R.id.lvwDoc);
        // Horizontal swipe: to the left opens product selection, to the right goes back to the tables
        lvwDoc.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = event.getX();
                        initialY = event.getY();
                        break;

                    case MotionEvent.ACTION_UP:
                        float vmX = event.getX();
                        float vmY = event.getY();

                        // Mostly vertical gestures are scrolls, not swipes.
                        if (Math.abs(vmY - initialY) > Math.abs(vmX - initialX))
                            break;

                        if (Math.abs(vmX - initialX) < (mScreenHSize / 3))
                            break;

                        if (initialX > vmX) {
                            if (mBusy) {
                                Toast.makeText(mctx, "Aguarde por Favor. Processando...", Toast.LENGTH_SHORT).show();
                                return false;
                            }

                            ShowLancaPro(false);

                        } else {
                            if (mBusy) {
                                Toast.makeText(mctx, "Aguarde por Favor. Processando...", Toast.LENGTH_SHORT).show();
                                return false;
                            }

                            // Reuses the tables button handler, so its busy check and RESULT_OK
                            // apply to a right swipe as well.
                            butSelMesas.performClick();
                        }
                        break;
                }
                return false;
            }
        });

        ctw = findViewById(R.id.ctWindowTop);
        butSelMesas = findViewById(R.id.butSelMesas);
        butSelMesas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mBusy) {
                    Toast.makeText(mctx, "Aguarde por favor, processando...", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The database is closed before finishing; onPause and onDestroy close it again
                // through the same helper.
                Funcoes.DbEmp_Close(dbe);
                setResult(RESULT_OK);
                finish();
            }
        });

        butFechaDoc = findViewById(R.id.butFechaDoc);
        butFechaDoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mBusy) {
                    Toast.makeText(mctx, "Aguarde por favor, processando...", Toast.LENGTH_SHORT).show();
                    return;
                }

                Funcoes.DbEmp_Close(dbe);
                // Marks the close-document screen as awaited so onPause keeps this one open; its
                // answer arrives as request code 6.
                mWaitResult = true;
                Intent intent = Act_FechaDoc.getBaseIntent(mctx, mCliente, mClienteDesc);
                startActivityForResult(intent, 6);
            }
        });

        butCodBarrasCli = (Button) findViewById(R.id.butCodBarrasCli);
        // The barcode button is only shown when client barcodes are enabled; its height then
        // follows the list image size.
        if (MainMod.Config_UsaCodBarrasCli == 0)
            butCodBarrasCli.setVisibility(View.GONE);
        else {
            butCodBarrasCli.setHeight(MainMod.Config_LvwImageSize);
        }

        butCodBarrasCli.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes without closing the database or setting mFinish, so onPause later
                // closes the database. The result set here is the one the caller receives.
                Intent intent = new Intent();
                intent.putExtra("codbarras", true);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        ctw.initBase(
                Funcoes.bitmap_drawableToBitmap(mctx, R.drawable.verbapad_48_ant),
                "Produtos lançados",
                mClienteDesc,
                Funcoes.bitmap_drawableToBitmap(mctx, R.drawable.appbar_tiles_nine_48),
                0,
                false);

        ctw.setOnButtonClickListener(new CT_WindowTop.onButtonClickListener() {
            @Override
            public void onButtonClick(View button) {
                ShowLancaPro(false);
            }
        });

        // First load: once the import finishes, an empty document or a barcode start opens product
        // selection straight away.
        SetImportaTab(true, false);
    }

    /**
     * Starts product selection as request 5 if the active user may add products. When vmForceShow
     * is true and adding is not allowed, nothing happens and no message is shown. This is how
     * automatic opening after a load stays silent.
     */
    private void ShowLancaPro(boolean vmForceShow) {
        if (MainMod.UtilizadorActivo.VerbaPad_AddPro == 1) {
            mWaitResult = true;
            startActivityForResult(Act_SelProd.getBaseIntent(mctx, mClienteDesc), 5);
        } else if (!vmForceShow) {
            Toast.makeText(mctx, "As configurações do utilizador não permitem o lançamento de produtos!", Toast.LENGTH_SHORT).show();
        }
    }

    private void SetImportaTab(final boolean firstLoad, final boolean fromClosedDoc) {
        mImportandoProdutos = true;
        importa = new ImportaTabelas();
        importa.Ctx = mctx;
        // Restricts the import to this client's lines whose closed flag is N.
        importa.ListaPars = "Cliente=" + mCliente + ";Fechado=N";
        importa.ListaTabelas = "MovProduto";
        importa.setOnImportaFinishedListener(new ImportaTabelas.ImportaFinishedListener() {
            @Override
            public void onImportaFinished(boolean succes, String LastErrorMsg) {

                // LoadDocAberto is started even when the import failed. In that case the screen is
                // finished right after, with the error toast.
                new LoadDocAberto(firstLoad, fromClosedDoc).execute();

                if (!succes) {
                    Funcoes.DbEmp_Close(dbe);
                    Toast.makeText(mctx, "Não foi possível carregar os dados do documento.\r\nVerifique o serviço de Importação e tente novamente por favor!",
                            Toast.LENGTH_SHORT).show();
                    mFinish = true;
                    finish();
                }
                // The flag is cleared only after the listener has started the load task, so Back
                // stays blocked until then.
                mImportandoProdutos = false;

            }
        });
        importa.execute();
    }

    /**
     * Request 5 is product selection; request 6 is the close-document screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        mWaitResult = false;
        if (requestCode == 5) {
            // No data from product selection, for example after its own Back, ends this screen as
            // cancelled.
            if (data == null) {
                mFinish = true;
                setResult(RESULT_CANCELED);
                finish();
                return;
            }

            Bundle extra = data.getExtras();
            if (extra != null) {
                if (extra.containsKey("recs")) {
                    // The selected lines arrive serialized under "recs". InsertProdutos registers
                    // them and then starts a reload.
                    ArrayList<LancamentoPassa> mLancamentos = (ArrayList<LancamentoPassa>) extra.getSerializable("recs");
                    new InsertProdutos(mLancamentos).execute();
                    return;
                }
            }

        } else if (requestCode == 6) {
            mWaitResult = false;

            // After any non-cancelled close, the document is re-imported with fromClosedDoc true.
            // If no open lines remain, LoadDocAberto then returns RESULT_OK and closes this
            // screen.
            if (resultCode != RESULT_CANCELED) {
                SetImportaTab(false, true);
                return;
            }

            // A cancelled close-document screen ends this one without setting a result here.
            finish();
        }
    }

    @Override
    public void onBackPressed() {

        // While lines are being inserted or imported, Back is ignored with no message. A busy task
        // without those flags shows a wait toast.
        if (mLancandoProdutos)
            return;

        if (mImportandoProdutos)
            return;

        if (mBusy) {
            Toast.makeText(mctx, "Aguarde por favor, processando...", Toast.LENGTH_SHORT).show();
            return;
        }

        Funcoes.DbEmp_Close(dbe);
        mFinish = true;
        setResult(RESULT_OK);
        finish();

        super.onBackPressed();
    }

    /**
     * Asks the service whether line NumRegisto of this client may be changed. When it may not, the
     * service message is shown with its "exp_" prefix removed. mBusy is held for the whole check.
     */
    private class PodeAlteraLanca extends AsyncTask<Void, Void, Void> {

        private Lancamento mLanca;
        boolean ret = false;
        String LastErrorMsg;

        public PodeAlteraLanca(Lancamento vmLanca) {
            mLanca = vmLanca;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mBusy = true;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ServiceConnect srv = new ServiceConnect(mctx, MainMod.WS_ServerAddress);
            ret = srv.PodeAlterarLinha(mCliente, mLanca.NumRegisto);
            // Only the first "exp_" is removed, so "exp_Linha fechada" is shown as "Linha
            // fechada".
            LastErrorMsg = srv.lastErrorMsg.replaceFirst("exp_", "");
            return null;
        }

        @Override
        protected void onPostExecute(Void s) {
            super.onPostExecute(s);

            if (ret) {

                new PodeAlterarLinha(mLanca, false, false, 0.00, true);

            } else {
                Toast.makeText(mctx, LastErrorMsg, Toast.LENGTH_LONG).show();
            }

            mBusy = false;
        }
    }

    /**
     * Adapter over the activity's mRecs field, read at each call. Because the field is replaced
     * when a new list arrives, a new adapter is set on each load.
     */
    private class lvwDocAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mRecs.size();
        }

        @Override
        public Object getItem(int i) {
            return mRecs.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.lv_docaberto_row, null);
                // The id is only set when a row view is first inflated. A recycled view keeps the
                // id of the position it was created for.
                view.setId(i);
            }

            // Listeners are attached again on every bind, so a recycled row acts on the line now
            // shown, not the one it was first built for.
            final Lancamento linha = mRecs.get(i);

            ImageButton imgProduto = view.findViewById(R.id.rowButImgProduto);
            TextView tvDescProduto = view.findViewById(R.id.rowTvDescProduto);
            TextView tvQuant = view.findViewById(R.id.rowTvQuant);
            TextView tvObsLinha = view.findViewById(R.id.rowTvObsLinha);
            ImageButton butCancelar = view.findViewById(R.id.rowButCancelar);
            ImageButton butAumentar = view.findViewById(R.id.rowButAumentar);
            ImageButton butDiminuir = view.findViewById(R.id.rowButDiminuir);

            imgProduto.setImageBitmap(linha.prodImg);
            tvDescProduto.setText(linha.Descricao);
            tvQuant.setText(Funcoes.string_FDNum(linha.Quant, MainMod.Config_CasaDecQuant));
            tvObsLinha.setText(linha.ObsLinha);

            butCancelar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Delete is expressed as a line change with quantity 0; UpdateDadosLinha
                    // treats 0 as a delete.
                    new PodeAlterarLinha(linha, true, false, 0.00, false).execute();
                }
            });

            butAumentar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Plus and minus change the quantity by one unit. The sign tells
                    // UpdateDadosLinha whether to add or subtract.
                    new PodeAlterarLinha(linha, false, true, 1.00, false).execute();
                }
            });

            butDiminuir.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new PodeAlterarLinha(linha, false, true, -1.00, false).execute();
                }
            });

            imgProduto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Lines of products with reference control cannot be edited here. The others
                    // open the edit dialog after the service check, if the user may change
                    // products.
                    if (linha.ControloRef == 0) {
                        if (MainMod.UtilizadorActivo.VerbaPad_AltPro == 1) {
                            new PodeAlterarLinha(linha, false, false, 0.00, true).execute();
                        } else {
                            Toast.makeText(mctx, "As configurações do utilizador não permitem a alteração de produtos!", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(mctx, "Não pode alterar produtos com controlo de Referências.\r\nFaça esta alteração no Verba.", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            return view;
        }
    }

    /**
     * Asks the service, through PodeEliminarLinha, about the line's Identifica before acting. When
     * the answer is true, the user must confirm with button 1 before the action runs. When it is
     * false, the action runs at once. Only one of the three action flags is set by each caller in
     * this screen.
     */
    private class PodeAlterarLinha extends AsyncTask<Void, Void, Boolean> {

        Lancamento mlinha;
        private boolean mDeleteLinha, mAlteraQuant, mDialogLinha;
        private double mQuantAltera;

        public PodeAlterarLinha(Lancamento vmlinha, boolean vmDeleteLinha, boolean vmAlteraQuant, double vmQuantAltera,
                                boolean vmDialogLinha) {
            mlinha = vmlinha;
            mDeleteLinha = vmDeleteLinha;
            mAlteraQuant = vmAlteraQuant;
            mQuantAltera = vmQuantAltera;
            mDialogLinha = vmDialogLinha;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            Boolean ret = false;

            ServiceConnect srv = new ServiceConnect(mctx, MainMod.WS_ServerAddress);
            // The service result drives the confirmation step in onPostExecute; this task does not
            // set mBusy.
            ret = srv.PodeEliminarLinha(mlinha.Identifica);

            return ret;
        }

        @Override
        protected void onPostExecute(Boolean s) {
            if (s) {
                VibraSounds.Play_Fail(mctx);
                Alert alert = new Alert(mctx);
                alert.setOnRetAlertListener(new Alert.RetAlertListener() {
                    @Override
                    public void RetAlert(Context ctx, int RetButton, String AlertTag, String AlertMsg, String Tag) {
                        // The confirmed branch repeats the same permission checks and actions as
                        // the unconfirmed branch below.
                        if (RetButton == 1) {

                            if (mDeleteLinha) {
                                if (MainMod.UtilizadorActivo.VerbaPad_DelPro == 1)
                                    new UpdateDadosLinha(mlinha, 0, false, "", false).execute();
                                else
                                    Toast.makeText(mctx, "As configurações do utilizador não permitem a eliminação de produtos!", Toast.LENGTH_SHORT).show();
                            }
                            if (mAlteraQuant) {
                                if (MainMod.UtilizadorActivo.VerbaPad_AltPro == 1)
                                    new UpdateDadosLinha(mlinha, mQuantAltera, false, "", false).execute();
                                else
                                    Toast.makeText(mctx, "As configurações do utilizador não permitem a alteração de produtos!", Toast.LENGTH_SHORT).show();
                            }
                            if (mDialogLinha) {
                                // The dialog edits the line. If it reports a change, the changed
                                // line is saved with fromAlert true, which deletes and re-inserts
                                // the line and its sub-lines.
                                Dlg_ProdEdit dlg = new Dlg_ProdEdit(mctx, R.style.DialogStyle, "", mlinha);
                                dlg.setOnDialogResultListener(new Dlg_ProdEdit.OnDialogResultListener() {
                                    @Override
                                    public void onDialogDismiss(boolean Alterou, Lancamento linhaMod) {

                                        if (Alterou)
                                            new UpdateDadosLinha(linhaMod, 0, false, "", true).execute();
                                    }
                                });
                                dlg.show();
                            }
                        }
                    }
                });

                // The wording differs between delete and change; the confirmation callback above
                // then runs the matching action.
                if (mDeleteLinha)
                    alert.Show2ButtonAlert("Atenção:",
                            "Pretende eliminar produtos do pedido já confecionados? ",
                            "Continuar", "Cancelar");

                if (mAlteraQuant || mDialogLinha)
                    alert.Show2ButtonAlert("Atenção:",
                            "Pretente alterar produtos do pedido já confecionados? ",
                            "Continuar", "Cancelar");

            } else {

                if (mDeleteLinha) {
                    if (MainMod.UtilizadorActivo.VerbaPad_DelPro == 1)
                        new UpdateDadosLinha(mlinha, 0, false, "", false).execute();
                    else
                        Toast.makeText(mctx, "As configurações do utilizador não permitem a eliminação de produtos!", Toast.LENGTH_SHORT).show();
                }
                if (mAlteraQuant) {
                    if (MainMod.UtilizadorActivo.VerbaPad_AltPro == 1)
                        new UpdateDadosLinha(mlinha, mQuantAltera, false, "", false).execute();
                    else
                        Toast.makeText(mctx, "As configurações do utilizador não permitem a alteração de produtos!", Toast.LENGTH_SHORT).show();
                }
                if (mDialogLinha) {
                    Dlg_ProdEdit dlg = new Dlg_ProdEdit(mctx, R.style.DialogStyle, "", mlinha);
                    dlg.setOnDialogResultListener(new Dlg_ProdEdit.OnDialogResultListener() {
                        @Override
                        public void onDialogDismiss(boolean Alterou, Lancamento linhaMod) {

                            if (Alterou)
                                new UpdateDadosLinha(linhaMod, 0, false, "", true).execute();
                        }
                    });
                    dlg.show();
                }
            }

            super.onPostExecute(s);
        }
    }

    /**
     * Saves one change to a line and to its sub-lines, meaning rows whose IdentificaProPrinc
     * equals the line's Identifica. There are three modes. Quantity 0 deletes. A non-zero quantity
     * adds or subtracts. fromAlert true replaces the lines with the edited version. The rows shown
     * are adjusted in onPostExecute, and some outcomes trigger a full reload.
     */
    private class UpdateDadosLinha extends AsyncTask<Void, Void, Boolean> {

        private Lancamento mLinha;
        /**
         * mLoadDocNoFim requests a fresh import after the update, when the service reports
         * "docalterado" or after an edit.
         */
        private boolean mFromAlert, mChangeObs, mLoadDocNoFim = false;
        private double mQuant;
        private String mObsLinha, mLastErrorMsg;
        // The edit path rebuilds the rows in this copy; onPostExecute puts it in place of mRecs.
        private ArrayList<Lancamento> mNovasLinhas;

        /**
         * Quant is a signed delta (+1, -1) or 0 for delete. When ChangeObs is false the notes are
         * left unchanged. The callers in this screen always pass false with an empty text.
         */
        UpdateDadosLinha(Lancamento linha, double Quant, boolean ChangeObs, String ObsLinha, final boolean fromAlert) {
            mLinha = linha;
            mQuant = Quant;
            mChangeObs = ChangeObs;
            mObsLinha = ObsLinha;
            mFromAlert = fromAlert;
            mLastErrorMsg = "";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mBusy = true;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            double mQuantOrig = 0.00;
            int i;
            boolean mAumenta = false, ret = true;

            // The sign becomes the add/subtract flag and the amount is sent as a positive number,
            // so -1 becomes subtract 1. A zero quantity leaves the flag false and is handled as a
            // delete further down.
            if (mQuant > 0) {
                mAumenta = true;
            } else if (mQuant < 0) {
                mAumenta = false;
                mQuant = Math.abs(mQuant);
            }

            // "_nochange" tells the service to keep the current line notes
            if (!mChangeObs)
                mObsLinha = "_nochange";

            try {
                // Read before the service call below replaces mLinha, so the sub-line ratios use
                // the quantity shown before the change.
                mQuantOrig = mLinha.Quant;

                StringBuilder procura = new StringBuilder();
                procura.append(mLinha.NumRegisto + ";");
                String NumeroPedidoCopa = mLinha.NumeroPedidoCopa;

                for (i = 0; i < mRecs.size(); i++) {
                    if (mRecs.get(i).IdentificaProPrinc.equals(mLinha.Identifica)) {
                        procura.append(mRecs.get(i).NumRegisto + ";");

                        // If the main line has no order number, the first non-blank one found on a
                        // sub-line is used for the re-inserted lines.
                        if (NumeroPedidoCopa.trim().length() == 0) {
                            if (mRecs.get(i).NumeroPedidoCopa.trim().length() > 0) {
                                NumeroPedidoCopa = mRecs.get(i).NumeroPedidoCopa;
                            }
                        }
                    }
                }

                if (!mFromAlert) {
                    if (mQuant == 0) {
                        // Rows are only set to quantity 0 when the service confirms the delete.
                        // onPostExecute then removes every zero-quantity row.
                        if (mserv.DeleteLinhaMovPro(procura.toString(), mCliente)) {
                            mLinha.Quant = 0;
                            for (i = 0; i < mRecs.size(); i++) {
                                if (mRecs.get(i).IdentificaProPrinc.equals(mLinha.Identifica)) {
                                    mRecs.get(i).Quant = 0;
                                }
                            }
                        }
                    } else {
                        // The returned line replaces mLinha. A "docalterado" message makes the
                        // document reload once the task ends.
                        mLinha = mserv.AlteraQuantObsMovPro(mLinha, mQuant, mAumenta, mObsLinha);
                        if (mserv.lastErrorMsg.trim().length() > 0)
                            if (mserv.lastErrorMsg.contains("docalterado"))
                                mLoadDocNoFim = true;

                        double mPercent, mQuantInsere;

                        for (i = 0; i < mRecs.size(); i++) {
                            if (mRecs.get(i).IdentificaProPrinc.equals(mLinha.Identifica)) {
                                Lancamento linhaFilho = mRecs.get(i);
                                // Each sub-line changes in proportion to its share of the main
                                // line. Example: main quantity 2, sub-line quantity 4, add 1 gives
                                // a ratio of 2, so the sub-line is sent an increase of 2.
                                mPercent = linhaFilho.Quant / mQuantOrig;
                                mQuantInsere = (mQuant * mPercent);

                                mserv.AlteraQuantObsMovPro(linhaFilho, mQuantInsere, mAumenta, "");
                            }
                        }
                    }
                } else {
                    // Edit path: the line and its sub-lines are deleted on the service, then
                    // inserted again from the edited line. The return value of the delete is not
                    // checked here.
                    mserv.DeleteLinhaMovPro(procura.toString(), mCliente);

                    Lancamento lin;
                    int LancadoObs = 0;
                    String ProPrinc = "";

                    // The main line's picture is carried over to its new row. Sub-line rows get
                    // their pictures from the Produtos table below.
                    Bitmap img = mLinha.prodImg;

                    // Rows are removed from the last index down so each removal does not shift
                    // indexes still to be visited. The list view's own list stays as it is.
                    mNovasLinhas = new ArrayList<>(mRecs);
                    for (i = mNovasLinhas.size() - 1; i >= 0; i--) {
                        if (procura.indexOf(mNovasLinhas.get(i).NumRegisto + ";") >= 0) {
                            mNovasLinhas.remove(i);
                        }
                    }

                    // The re-inserted main line uses the edited code, quantity and notes, plus the
                    // order number chosen above.
                    lin = mserv.InsertLinhaMovPro(mCliente, mLinha.Codigo, mLinha.Quant, MainMod.UtilizadorActivo.VendaPronto, mLinha.ObsLinha, LancadoObs, ProPrinc, "", NumeroPedidoCopa);
                    lin.prodImg = img;
                    mNovasLinhas.add(lin);

                    // Each sub-product of the edited line is inserted with the same quantity, with
                    // LancadoObs 1, and linked to the new main line's Identifica.
                    for (i = 0; i < mLinha.ProdutosObs.size(); i++) {
                        LancadoObs = 1;
                        ProPrinc = lin.Identifica;

                        Lancamento linObs = mserv.InsertLinhaMovPro(mCliente, mLinha.ProdutosObs.get(i), mLinha.Quant, MainMod.UtilizadorActivo.VendaPronto, "",
                                LancadoObs, ProPrinc, "", NumeroPedidoCopa);
                        mNovasLinhas.add(linObs);
                    }

                    try {
                        dbe.open();
                        Cursor cImg;
                        // Rows still without a picture get the product photo from the local
                        // Produtos table. Here the photo is decoded at full size, unlike the
                        // scaled thumbnails built by LoadDocAberto.
                        for (i = 0; i < mNovasLinhas.size(); i++) {
                            if (mNovasLinhas.get(i).prodImg == null) {
                                cImg = dbe.Database().rawQuery("Select Foto from Produtos Where Codigo=?",
                                        new String[]{mNovasLinhas.get(i).Codigo});
                                if (cImg.moveToNext()) {
                                    byte[] bb = cImg.getBlob(cImg.getColumnIndex("Foto"));
                                    mNovasLinhas.get(i).prodImg = bb == null ? null : BitmapFactory.decodeByteArray(bb, 0, bb.length);
                                }
                                cImg.close();
                            }
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }

                    mLoadDocNoFim = true;
                }

                // Any message left by the last service call is kept for onPostExecute, on success
                // as well as on failure.
                mLastErrorMsg = mserv.lastErrorMsg;
            } catch (Exception e) {
                e.printStackTrace();
                mLastErrorMsg = mserv.lastErrorMsg;
                ret = false;
            }

            return ret;
        }

        @Override
        protected void onPostExecute(Boolean s) {
            super.onPostExecute(s);

            // This runs on the UI thread so the adapter's list only changes where the list view
            // reads it: the edit's rebuilt rows, and the zero rows left by a delete.
            if (mNovasLinhas != null)
                mRecs = mNovasLinhas;
            // Removing from the end keeps the indexes still to be checked valid. Zero rows come
            // from a confirmed delete; in the edit path there is no such row unless the service
            // returned quantity 0.
            for (int i = mRecs.size() - 1; i >= 0; i--) {
                if (mRecs.get(i).Quant == 0) {
                    mRecs.remove(i);
                }
            }
            mAdapter.notifyDataSetChanged();

            // A "docalterado" message gets a fixed text; any other message is shown with "exp_"
            // removed.
            if (mLastErrorMsg.trim().length() > 0) {
                mLastErrorMsg = mLastErrorMsg.replace("exp_", "");

                if (!mLastErrorMsg.equals("docalterado"))
                    Toast.makeText(mctx, mLastErrorMsg, Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(mctx, "O documento foi alterado!", Toast.LENGTH_SHORT).show();
            }

            // mBusy is cleared before the reload, which sets it again in LoadDocAberto.
            mBusy = false;
            if (mLoadDocNoFim)
                SetImportaTab(true, false);
        }
    }

    /**
     * Sends the lines chosen in product selection to the service one by one, with their
     * sub-products. It collects the service errors, shows them together, and then re-imports the
     * document.
     */
    private class InsertProdutos extends AsyncTask<Void, Void, Void> {

        private ArrayList<LancamentoPassa> mLancamentos;
        /**
         * Error lines as "code - message", separated by CR LF.
         */
        private StringBuilder exc = new StringBuilder();

        InsertProdutos(ArrayList<LancamentoPassa> vmLancamentos) {
            mLancamentos = vmLancamentos;
            // Set in the constructor, on the UI thread, so Back is blocked as soon as the task is
            // created.
            mLancandoProdutos = true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog created here stays open through the re-import. LoadDocAberto reuses it
            // and dismisses it at the end.
            if (pgDial == null) {
                pgDial = new ProgressDialog(mctx);
                pgDial.setCancelable(false);
                pgDial.setIndeterminate(true);
                pgDial.setTitle("Aguarde por favor...");
                pgDial.setMessage("Registando lançamentos");
                pgDial.show();
            }
            mBusy = true;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Lancamento lin;
            int i, j;
            // Starts empty; the order number the service returns for each inserted line is passed
            // on to the next insert and to the sub-lines.
            String NumeroPedidoCopa = "";

            for (i = 0; i < mLancamentos.size(); i++) {
                try {
                    // Lines with zero or negative quantity are skipped.
                    if (mLancamentos.get(i).Quant > 0) {
                        lin = mserv.InsertLinhaMovPro(mCliente, mLancamentos.get(i).Codigo, mLancamentos.get(i).Quant, MainMod.UtilizadorActivo.VendaPronto, mLancamentos.get(i).ObsLinha,
                                0, "", mLancamentos.get(i).ListaProComp, NumeroPedidoCopa);

                        NumeroPedidoCopa = lin.NumeroPedidoCopa;

                        // Only messages starting with "exp_" are reported. substring(4) drops that
                        // prefix, so code A1 with "exp_Sem stock" is reported as "A1 - Sem stock".
                        if (mserv.lastErrorMsg.startsWith("exp_")) {
                            if (exc.length() > 0) exc.append("\r\n");
                            exc.append(mLancamentos.get(i).Codigo + " - " + mserv.lastErrorMsg.substring(4));
                        }

                        // Sub-products are inserted with the parent's quantity and linked to the
                        // new line's Identifica, with LancadoObs 1.
                        for (j = 0; j < mLancamentos.get(i).ProdutosObs.size(); j++) {
                            mserv.InsertLinhaMovPro(mCliente, mLancamentos.get(i).ProdutosObs.get(j), mLancamentos.get(i).Quant, MainMod.UtilizadorActivo.VendaPronto, "",
                                    1, lin.Identifica, "", NumeroPedidoCopa);

                            if (mserv.lastErrorMsg.startsWith("exp_")) {
                                if (exc.length() > 0) exc.append("\r\n");
                                exc.append(mLancamentos.get(i).Codigo + " - " + mserv.lastErrorMsg.substring(4));
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void s) {
            super.onPostExecute(s);

            if (exc.toString().length() > 0)
                Toast.makeText(mctx, exc.toString(), Toast.LENGTH_LONG).show();

            mLancandoProdutos = false;
            // Reloads without firstLoad, so product selection is not reopened even if the document
            // is empty.
            SetImportaTab(false, false);
            mBusy = false;
        }

    }

    /**
     * Reads the imported open lines from the attached transfer database into a new list, with
     * product thumbnails. It then swaps the list in, closes the progress dialog, and decides
     * whether to open product selection, close the screen, or show the list.
     */
    private class LoadDocAberto extends AsyncTask<Void, Void, Void> {

        private boolean mFirstLoad;
        private boolean mFromClosedDoc;
        // Filled in the background; onPostExecute puts it in place of mRecs on the UI thread.
        private ArrayList<Lancamento> mLinhas;

        LoadDocAberto(boolean firstLoad, boolean fromClosedDoc) {
            mFirstLoad = firstLoad;
            mFromClosedDoc = fromClosedDoc;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mBusy = true;

            try {
                if (pgDial == null) {
                    pgDial = new ProgressDialog(mctx);
                    pgDial.setIndeterminate(true);
                    pgDial.setCancelable(false);
                    pgDial.setTitle("Aguarde por favor");
                    pgDial.setMessage("Carregando Documento");
                    pgDial.show();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // A fresh list on each run. If the query fails, it stays empty and the screen shows no
            // rows.
            mLinhas = new ArrayList<>();
            try {
                dbe.open();
                // The imported MovProduto table lives in a separate database, attached under the
                // name Transf and detached after reading.
                dbe.AttachDatabase(MainMod.DB_TransfName, "Transf");

                // The inner join leaves out lines whose product code is not in Produtos. Rows come
                // in NumRegisto order.
                String sql = "Select MovProduto.NumRegisto, MovProduto.Codigo, MovProduto.Descricao, MovProduto.ObsLinha, MovProduto.QuantNormal, Produtos.Foto, Produtos.ControloRef," +
                        " MovProduto.TotalLinha, MovProduto.LancadoObs, MovProduto.Identifica, MovProduto.IdentificaProPrinc, MovProduto.RestNumeroPedido " +
                        " From Transf.MovProduto as MovProduto " +
                        " Inner Join Produtos on Produtos.Codigo = MovProduto.Codigo" +
                        " Order By MovProduto.NumRegisto ";

                Cursor c = dbe.Database().rawQuery(sql, null);
                Bitmap bmImg;
                Lancamento lan;
                byte[] bb;
                Bitmap bm;
                int size;
                while (c.moveToNext()) {
                    // A product without a photo, or with one that does not decode, gets no thumbnail.
                    bb = c.getBlob(c.getColumnIndex("Foto"));
                    bmImg = bb == null ? null : BitmapFactory.decodeByteArray(bb, 0, bb.length);

                    // Thumbnail grows 10% over 120px for each whole 120px of the configured list image size
                    double multi = (MainMod.Config_LvwImageSize / 120);
                    double multiP = multi / 10;
                    // Example: a configured size of 120 gives a 10% increase and 132 px; a size of
                    // 240 gives a 20% increase and 144 px.
                    size = (int) (120 * (1 + multiP));
                    bm = bmImg == null ? null : Bitmap.createScaledBitmap(bmImg, size, size, false);

                    lan = new Lancamento(
                            c.getInt(c.getColumnIndex("NumRegisto")),
                            c.getString(c.getColumnIndex("Codigo")),
                            c.getString(c.getColumnIndex("Descricao")),
                            c.getDouble(c.getColumnIndex("QuantNormal")),
                            c.getDouble(c.getColumnIndex("TotalLinha")),
                            c.getString(c.getColumnIndex("ObsLinha")),
                            bm,
                            c.getInt(c.getColumnIndex("LancadoObs")),
                            c.getString(c.getColumnIndex("Identifica")),
                            c.getString(c.getColumnIndex("IdentificaProPrinc")),
                            c.getInt(c.getColumnIndex("ControloRef")),
                            c.getString(c.getColumnIndex("RestNumeroPedido"))
                    );
                    mLinhas.add(lan);
                }

                // The cursor is closed and Transf detached only when no exception occurs earlier
                // in the try.
                c.close();

                dbe.ExecSQL("Detach Transf");

            } catch (SQLException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void s) {
            super.onPostExecute(s);
            // Dismisses the dialog whether this task or InsertProdutos created it, and clears the
            // field so the next task creates a new one.
            if (pgDial != null)
                pgDial.dismiss();
            pgDial = null;

            mRecs = mLinhas;
            if (mAdapter != null)
                mAdapter.notifyDataSetChanged();

            // On first load, an empty document or a barcode start opens product selection silently
            // if the user may add products. These cases return without setting a new adapter.
            if (mFirstLoad) {
                if (mRecs.size() == 0) {
                    ShowLancaPro(true);
                    mBusy = false;
                    return;
                } else {
                    // The barcode flag is cleared so the automatic opening happens only once.
                    if (mFromCodBarras) {
                        mFromCodBarras = false;
                        ShowLancaPro(true);
                        mBusy = false;
                        return;
                    }
                }
            }

            if (mFromClosedDoc) {
                // After the close-document screen, an empty document means everything was closed,
                // so this screen ends with RESULT_OK.
                if (mRecs.size() == 0) {
                    mFinish = true;
                    setResult(RESULT_OK);
                    finish();
                    mBusy = false;
                    return;
                }
            }

            // A new adapter is set on every load because mRecs is replaced by a new list each
            // time (above, on the UI thread).
            mAdapter = new lvwDocAdapter();
            lvwDoc.setAdapter(mAdapter);
            mBusy = false;
        }
    }

}
