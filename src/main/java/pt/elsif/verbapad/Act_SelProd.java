/*
 * Lets the user pick products and quantities for one client and hands the picked lines back to the
 * activity that started it. LoadGrupos fills the group buttons and then starts LoadFamilias, whose
 * result calls ActProdutos to query and load the product buttons. A touch on a product, or a
 * barcode resolved by CheckProdutoCodigoBarras, goes through PerformTouchProdutos into the
 * mLancamentos map and then to the selected-product panel via UpdateProdSel. A ViewFlipper
 * switches between the picker (child 0) and a confirmation list (child 1), which lvwConfAdpater
 * builds over the same map, while the shared mLoading and mBusy flags make a second background
 * load skip its work and block switching or leaving during a load. onBackPressed returns the lines
 * as a serialized list, whereas any other pause not waiting on the scanner ends the activity
 * without them.
 */
package pt.elsif.verbapad;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class Act_SelProd extends Activity {

    /**
     * Company database helper used by every query here except the barcode check, which opens its
     * own instance; it is closed in onPause and onBackPressed before finishing.
     */
    private DB_Empresa dbe;
    private RelativeLayout loProdSel;
    private Context mctx;
    private lvwConfAdpater madapter;
    private ListView lvwConf;
    private RadioGroup radFamilias, radGrupos;
    private CT_ButListView lvwProdutos;
    private CT_WindowTop ctw;
    private ImageButton butProdSel, butProdSelDiminuir, butProdSelAumentar, butProdSelCancelar;
    private TextView tvProdSelDescricao, tvProdSelObs, tvProdSelQuant;
    /**
     * Set while a LoadGrupos or LoadFamilias background step runs; a load that finds it set skips
     * its query, and ActProdutos waits for it to clear.
     */
    private boolean mLoading = false;
    /**
     * Codes of the checked group and family buttons; the group may also be the special code PRODIA
     * or PROFAV, which makes ActProdutos list the day's or favourite products and hides the
     * families.
     */
    private String mLastGrupoSel = "", mLastFamSel = "";
    private String mClienteDesc = "";
    /**
     * Map key of the line that the selected-product image button edits; UpdateProdSel sets it for
     * plain lines, and the composition and edit callbacks set it for composite keys.
     */
    private String mLastChaveSel = "";
    private int mMarginLeft = 0;
    /**
     * Placeholder images read by LoadGrupos once a special group has been added, used for the
     * single family entry of PRODIA or PROFAV.
     */
    private Bitmap mImgEmpty = null, mImgEmptyHi = null;
    private Dlg_ProdEdit alertEdit;
    /**
     * Picked lines in insertion order, keyed by product code for plain lines, by code plus
     * composition string for composed lines, and by code, composition and observation codes after
     * a panel edit; both the panel and the confirmation list read this map.
     */
    private LinkedHashMap<String, Lancamento> mLancamentos = new LinkedHashMap<String, Lancamento>();
    private Button butCodBarrasPro;
    /**
     * Key that the selected-product panel's increase, decrease and cancel buttons act on.
     */
    private String mLastProdSel = "";
    /**
     * Touch-down point written by both swipe listeners and read back on the matching touch-up.
     */
    private float initialX = 0, initialY = 0;
    /**
     * Screen width in pixels, used for the one-third swipe threshold.
     */
    private int mScreenHSize = 0;
    /**
     * mFinish marks an exit through onBackPressed and mWaitResult a pending scanner result, and
     * either one keeps onPause from finishing the activity; mBusy is set while groups, families or
     * products load, and makes back and flipper switches show a wait message instead.
     */
    private boolean mFinish = false, mWaitResult = false, mBusy = false;
    private ViewFlipper vFlip;

    @Override
    protected void onPause() {
        super.onPause();
        // Any pause other than the back-button exit or the scanner launch, for example going to
        // another app, ends the activity with RESULT_OK and no lines, so the picked products are
        // dropped.
        if (!mFinish && !mWaitResult) {
            //Cancelou tudo
            Funcoes.DbEmp_Close(dbe);
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Builds the launch intent; the client description is passed to the top bar and to the title
     * of the line edit dialog.
     */
    public static Intent getBaseIntent(Context context, String clienteDesc) {
        Intent intent = new Intent(context, Act_SelProd.class);
        intent.putExtra("ClienteDesc", clienteDesc);
        return intent;
    }

    /**
     * Returns a product's image by its code
     *
     * @param proCode code
     * @return image
     */
    private Bitmap getProdImg(String proCode) {
        // Returns null when the code has no row, when decodeByteArray cannot decode the photo, or
        // when the query throws (a null Foto blob makes .length throw and lands in the catch); it
        // runs on the calling thread, which for every caller here is the UI thread.
        Bitmap prodImg = null;
        try {
            dbe.open();
            // The code is bound as a parameter, so its text is compared literally with Codigo.
            Cursor cursor = dbe.Database().rawQuery("Select Foto from Produtos Where Codigo=?",
                    new String[]{proCode});
            if (cursor.moveToNext()) {
                byte[] fotoProduto = cursor.getBlob(cursor.getColumnIndex("Foto"));
                prodImg = BitmapFactory.decodeByteArray(fotoProduto, 0,
                        fotoProduto.length);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return prodImg;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When SetActivityOrientation returns true the rest of the setup is skipped, so none of
        // the views or listeners below exist for that instance.
        if (MainMod.SetActivityOrientation(this)) return;
        mctx = this;
        dbe = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
        setContentView(R.layout.act_selprod);
        MainMod.SetActivityBackground(this);
        vFlip = (ViewFlipper) findViewById(R.id.vFlip);
        vFlip.setOutAnimation(mctx, android.R.anim.fade_out);
        vFlip.setInAnimation(mctx, android.R.anim.fade_in);
        radGrupos = (RadioGroup) findViewById(R.id.radGrupos);
        radFamilias = (RadioGroup) findViewById(R.id.radFamilias);
        lvwProdutos = (CT_ButListView) findViewById(R.id.ctProd);
        ctw = (CT_WindowTop) findViewById(R.id.ctWindowTop);
        loProdSel = (RelativeLayout) findViewById(R.id.loProdSel);
        butProdSel = (ImageButton) findViewById(R.id.butProdSel);
        butProdSel.setImageBitmap(null);
        butProdSelDiminuir = (ImageButton) findViewById(R.id.butProdSelDiminuir);
        butProdSelAumentar = (ImageButton) findViewById(R.id.butProdSelAumentar);
        butProdSelCancelar = (ImageButton) findViewById(R.id.butProdSelCancelar);
        tvProdSelDescricao = (TextView) findViewById(R.id.tvProdSelDescricao);
        tvProdSelDescricao.setText("");
        tvProdSelQuant = (TextView) findViewById(R.id.tvProdSelQuant);
        tvProdSelQuant.setText(Funcoes.string_FDNum(0.0, MainMod.Config_CasaDecQuant));
        tvProdSelObs = (TextView) findViewById(R.id.tvProdSelObs);
        tvProdSelObs.setText("");
        butCodBarrasPro = (Button) findViewById(R.id.butCodBarrasPro);
        // The scan button is shown only when barcode use is configured, and it then gets the same
        // height as the product list images.
        if (MainMod.Config_UsaCodBarrasPro == 0) {
            butCodBarrasPro.setVisibility(View.GONE);
        } else {
            //Update height
            butCodBarrasPro.setHeight(MainMod.Config_LvwImageSize);
        }
        butCodBarrasPro.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Set before the scanner starts, so the onPause the scanner causes does not end
                // this activity; onActivityResult clears it.
                mWaitResult = true;
                MainMod.Lanca_Scanner(mctx, "Produto");
            }
        });
        lvwProdutos.setProgressDialog(false);
        lvwConf = (ListView) findViewById(R.id.lvwConf);
        mScreenHSize = Funcoes.GetDisplayMetrics(this).widthPixels;
        mLastGrupoSel = "";
        Intent inte = getIntent();
        if (inte.hasExtra("ClienteDesc")) {
            mClienteDesc = inte.getStringExtra("ClienteDesc");
        }
        ctw.initBase(
                Funcoes.bitmap_drawableToBitmap(mctx, R.drawable.appbar_cancel_48),
                "Lançamento de Produtos",
                mClienteDesc,
                Funcoes.bitmap_drawableToBitmap(mctx, R.drawable.appbar_list_48),
                0, false);
        // Every top-bar button toggles between the picker and the confirmation list, because -1
        // never matches a child index and so switchFlipper always switches.
        ctw.setOnButtonClickListener(new CT_WindowTop.onButtonClickListener() {

            @Override
            public void onButtonClick(View but) {
                switchFlipper(-1);
            }
        });
        // 3 dp left margin for each group and family radio button, converted to pixels once.
        mMarginLeft = Funcoes.getPixelFromDip(mctx, 3);
        lvwProdutos.setOnListImageClickListener(new CT_ButListView.OnListImageClickListener() {

            @Override
            public void onListImageClick(String tag1, String tag2,
                                         String tagimgNor, String imageTag) {
                // Touches on the list never request a follow-up scan.
                PerformTouchProdutos(tag1, tag2, tagimgNor, false);
            }
        });
        lvwProdutos
                .setOnLoadFinishedListener(new CT_ButListView.OnLoadListFinishedListener() {

                    @Override
                    public void onLoadFinished() {
                        // After each product load, rewrites the "x quantity" labels of the lines
                        // already picked.
                        actTextAboveProdutos();
                    }
                });
        lvwProdutos.getListView().setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false below lets the list still scroll and handle clicks; this
                // listener only watches the gesture.
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    initialX = event.getX();
                    initialY = event.getY();
                    break;
                }

                case MotionEvent.ACTION_UP: {
                    float finalX = event.getX();
                    float finalY = event.getY();
                    // distaX holds the horizontal distance and distaY the vertical one. A swipe
                    // counts only when horizontal movement is at least the vertical one and at
                    // least a third of the screen width (integer division: 1080 px gives 360 px).
                    double distaX = Math.abs(finalX - initialX);
                    double distaY = Math.abs(finalY - initialY);
                    if (distaY > distaX || distaX < mScreenHSize / 3)
                        break;
                    // Only a right-to-left swipe on the products list opens the confirmation list;
                    // a left-to-right swipe is ignored here.
                    if (initialX > finalX) {
                        switchFlipper(1);
                    }
                    break;
                }
                }
                return false;
            }
        });
        lvwConf.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    initialX = event.getX();
                    initialY = event.getY();
                    break;
                }

                case MotionEvent.ACTION_UP: {
                    float finalX = event.getX();
                    float finalY = event.getY();
                    double distaX = Math.abs(finalX - initialX);
                    double distaY = Math.abs(finalY - initialY);
                    if (distaY > distaX || distaX < mScreenHSize / 3)
                        break;
                    // On the confirmation list only a left-to-right swipe goes back to the picker,
                    // with the same one-third threshold as the products list.
                    if (initialX < finalX) {
                        switchFlipper(0);
                    }
                    break;
                }
                }
                return false;
            }
        });

        butProdSelAumentar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing before any product has been touched, or when the selected key is no
                // longer in the map, for example after a flip removed its zero-quantity line.
                if (mLastProdSel.trim().length() == 0)
                    return;
                if (!mLancamentos.containsKey(mLastProdSel))
                    return;
                Lancamento linha = mLancamentos.get(mLastProdSel);
                linha.Quant += 1;
                UpdateProdSel(linha, false);
            }
        });

        butProdSelDiminuir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mLastProdSel.trim().length() == 0)
                    return;
                if (!mLancamentos.containsKey(mLastProdSel))
                    return;
                Lancamento linha = mLancamentos.get(mLastProdSel);
                // Decrease stops at 0 and keeps the line; lines at 0 are removed only when the
                // flipper switches.
                linha.Quant -= 1;
                if (linha.Quant <= 0) {
                    linha.Quant = 0;
                }
                UpdateProdSel(linha, false);
            }
        });

        butProdSelCancelar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Sets the quantity to 0 instead of removing the line, so the line stays in the
                // map until the next flip.
                if (mLastProdSel.trim().length() == 0)
                    return;
                Lancamento linha = mLancamentos.get(mLastProdSel);
                linha.Quant = 0;
                UpdateProdSel(linha, false);
            }
        });
        butProdSel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the line stored under mLastChaveSel; the callback below does not look at
                // confirmed, so it re-keys the line on every dismiss.
                alertEdit = new Dlg_ProdEdit(mctx, R.style.DialogStyle, "", mLancamentos.get(mLastChaveSel));
                alertEdit.show();
                alertEdit.setOnDialogResultListener(new Dlg_ProdEdit.OnDialogResultListener() {

                    @Override
                    public void onDialogDismiss(boolean confirmed, Lancamento linha) {
                        String key;
                        // The edited line is always taken out under its old key. When its quantity
                        // is not 0 it goes back in at the end of the insertion order, under the
                        // code and composition followed by every CodigosObs entry (code "A1" with
                        // obs "03","07" gives "A10307"), and stays the selected line. Different
                        // observation sets therefore become separate lines, and quantity 0 drops
                        // the line and hides the selected-product panel.
                        mLancamentos.remove(mLastChaveSel);
                        if (linha.Quant != 0) {
                            key = linha.Codigo + linha.ProdutosComp;
                            for (int i = 0; i < linha.CodigosObs.size(); i++) {
                                key = key + linha.CodigosObs.get(i);
                            }
                            mLancamentos.put(key, linha);
                            mLastChaveSel = key;
                            mLastProdSel = key;
                            UpdateProdSel(linha, false);
                        } else {
                            loProdSel.setVisibility(View.GONE);
                        }
                        actTextAboveProdutos();
                    }
                });
            }
        });
        // Starts the load chain: groups first, then families, then products.
        new LoadGrupos().execute();
    }

    /**
     * tag1 is the product code, tag2 its description and tagimgNor a composition indicator, where
     * "0" means the product is added directly; from a barcode it is the CountComp count of
     * composition rows. With scanAfter true, UpdateProdSel presses the scan button again, so
     * scanning goes on product after product.
     */
    private void PerformTouchProdutos(String tag1, String tag2, String tagimgNor, boolean scanAfter) {
        Lancamento linha = null;
        mLastProdSel = tag1;
        // The lookup uses the plain code, so composed lines stored under code plus composition are
        // not found here, and each touch on a composed product opens the composition dialog again.
        if (!mLancamentos.containsKey(tag1)) {
            // Plain product not yet picked: a new line goes in under its code with quantity 1, so
            // a first touch on "A1" stores key "A1" with Quant 1.
            if (tagimgNor.equals("0")) {
                linha = new Lancamento();
                linha.Codigo = tag1;
                linha.Descricao = tag2;
                linha.Quant = 1;
                mLancamentos.put(tag1, linha);
            } else {
                // Composed product: the dialog starts at quantity 1.0 and the line is created only
                // in its callback, so linha stays null and the shared update below is skipped on
                // this path.
                Dlg_Composicao dialog = new Dlg_Composicao(mctx, R.style.DialogStyle, tag1, tag2, 1.0);
                dialog.setOnDialogResultListener(new Dlg_Composicao.OnDialogComposicaoResultListener() {

                    @Override
                    public void OnDialogComposicao(boolean confirmed, String prodCode,
                                                   String prodName, double quant,
                                                   String subprods) {
                        if (confirmed) {
                            Lancamento linha = new Lancamento();
                            linha.Codigo = prodCode;
                            linha.Descricao = prodName;
                            linha.Quant = quant;
                            // An empty composition is replaced by a fixed marker string, so the
                            // key never equals the plain product code, and the non-empty
                            // ProdutosComp keeps UpdateProdSel from moving mLastChaveSel back to
                            // the plain code.
                            if (subprods.trim().length() == 0) {
                                subprods = ";1234567890123456noprod;";
                            }
                            linha.ProdutosComp = subprods;
                            linha.prodImg = getProdImg(prodCode);
                            mLastProdSel = prodCode + subprods;
                            mLastChaveSel = mLastProdSel;
                            // put replaces any line already stored under the same code and
                            // composition, so that line takes the dialog's quantity instead of
                            // having it added.
                            mLancamentos.put(mLastProdSel, linha);
                            loProdSel.setVisibility(View.VISIBLE);
                            UpdateProdSel(linha, false);
                        }
                    }
                });
            }
        } else {
            // Already picked: each further touch or scan adds 1 to the quantity.
            linha = mLancamentos.get(tag1);
            linha.Quant = linha.Quant + 1;
        }
        if (linha != null) {
            // The image is scaled to 120x120 once and kept on the line, so later touches and the
            // confirmation rows reuse it. A product with no photo, or one that cannot be decoded,
            // keeps no image.
            if (linha.prodImg == null) {
                linha.prodImg = getProdImg(linha.Codigo);
                if (linha.prodImg != null)
                    linha.prodImg = Bitmap.createScaledBitmap(linha.prodImg, 120, 120, false);
            }
            loProdSel.setVisibility(View.VISIBLE);
            UpdateProdSel(linha, scanAfter);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 11 is handled here; a result carrying a "barcode" extra is looked up
        // in the background, and mWaitResult is cleared even when the scan was cancelled.
        if (requestCode == 11) {
            if (resultCode == RESULT_OK) {
                if (data.hasExtra("barcode")) {
                    new CheckProdutoCodigoBarras(data.getStringExtra("barcode")).execute();
                }
            }
            mWaitResult = false;
        }
    }

    /**
     * Exits out of activity and saves lanced products
     */
    @Override
    public void onBackPressed() {
        if (mBusy) {
            Toast.makeText(mctx, "Aguarde por favor. Processando...", Toast.LENGTH_SHORT).show();
            return;
        }
        // Set first so the onPause that follows finish() does not replace this result with the
        // empty one.
        mFinish = true;
        // The launching intent is reused as the result, flagged with AT_SelProc, and it carries
        // "recs" only when at least one line exists.
        Intent intent = getIntent();
        intent.putExtra("AT_SelProc", true);

        Funcoes.DbEmp_Close(dbe);
        if (mLancamentos.size() > 0) {
            Bundle bundle = new Bundle();
            ArrayList<LancamentoPassa> recs = new ArrayList<LancamentoPassa>();
            // Each line still in the map goes out in insertion order as a LancamentoPassa with
            // code, quantity, ObsLinha, ProdutosObs and ProdutosComp; image and description are
            // not sent.
            for (Lancamento linha : mLancamentos.values()) {
                recs.add(new LancamentoPassa(linha.Codigo, linha.Quant, linha.ObsLinha,
                        linha.ProdutosObs, linha.ProdutosComp));
            }
            bundle.putSerializable("recs", recs);
            intent.putExtras(bundle);
        }
        setResult(RESULT_OK, intent);
        finish();
        super.onBackPressed();
    }

    /**
     * Only toggles: it calls showNext from child 0 and showPrevious otherwise, so index only
     * decides whether anything happens; 0 and 1 are ignored when already shown, and -1 always
     * switches.
     */
    private void switchFlipper(int index)
    {
        if (mBusy) {
            Toast.makeText(mctx, "Aguarde por Favor. Processando...", Toast.LENGTH_SHORT).show();
            return;
        }
        if ((vFlip.getDisplayedChild() == index)) {
            return;
        }
        // Zero-quantity keys are collected first and removed after the loop, because removing
        // from the map while iterating it would throw ConcurrentModificationException.
        // Removal is by each line's own key, plain or composite.
        ArrayList<String> tr = new ArrayList<String>();
        for (String chave : mLancamentos.keySet()) {
            if (mLancamentos.get(chave).Quant == 0) {
                tr.add(chave);
            }
        }
        for (String codigo : tr) {
            mLancamentos.remove(codigo);
        }
        // Opening the confirmation list builds a fresh adapter over the pruned map; going back
        // detaches it, calls ResetTextAbove, rewrites the labels from the remaining lines and
        // hides the panel.
        if (vFlip.getDisplayedChild() == 0) {
            vFlip.showNext();
            madapter = new lvwConfAdpater();
            lvwConf.setAdapter(madapter);
        } else {
            vFlip.showPrevious();
            lvwConf.setAdapter(null);
            lvwProdutos.ResetTextAbove();
            actTextAboveProdutos();
            loProdSel.setVisibility(View.GONE);
        }
    }

    /**
     * Confirmation-list adapter that reads mLancamentos live: the count is the map size and row n
     * is the n-th line in insertion order, so map changes show up after notifyDataSetChanged.
     */
    private class lvwConfAdpater extends BaseAdapter {

        public lvwConfAdpater() {
        }

        @Override
        public int getCount() {
            return mLancamentos.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemFromCol(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View grid = convertView;
            // A row is inflated only when no recycled view is given; a recycled row gets the
            // current line's data and new listeners below.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                grid = inflater.inflate(R.layout.lv_docaberto_row, null);
                grid.setId(position);
            }
            final Lancamento linha = getItemFromCol(position);
            ImageButton butImgProduto = (ImageButton) grid.findViewById(R.id.rowButImgProduto);
            TextView tvDescProduto = (TextView) grid.findViewById(R.id.rowTvDescProduto);
            TextView tvQuant = (TextView) grid.findViewById(R.id.rowTvQuant);
            TextView tvObsLinha = (TextView) grid.findViewById(R.id.rowTvObsLinha);
            ImageButton butCancelar = (ImageButton) grid.findViewById(R.id.rowButCancelar);
            ImageButton butAumentar = (ImageButton) grid.findViewById(R.id.rowButAumentar);
            ImageButton butDiminuir = (ImageButton) grid.findViewById(R.id.rowButDiminuir);
            //Definir os dados
            butImgProduto.setImageBitmap(linha.prodImg);
            tvDescProduto.setText(linha.Descricao);
            tvQuant.setText(Funcoes.string_FDNum(linha.Quant, MainMod.Config_CasaDecQuant));
            tvObsLinha.setText(linha.ObsLinha);
            //Listeners
            butCancelar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Removes the line whatever its key, then redraws the list.
                    removeLinhaFromCol(linha);
                    lvwConfAdpater.this.notifyDataSetChanged();
                }
            });
            butAumentar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    linha.Quant += 1;
                    lvwConfAdpater.this.notifyDataSetChanged();
                }
            });
            butDiminuir.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // A line at 0 stays listed, and the next press takes it to -1 and removes it,
                    // so a line at 1 needs two presses to disappear.
                    linha.Quant -= 1;
                    if (linha.Quant < 0) {
                        removeLinhaFromCol(linha);
                    }
                    lvwConfAdpater.this.notifyDataSetChanged();
                }
            });

            butImgProduto.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Edits the line in place; the title joins the client description and the
                    // active user's login.
                    Dlg_ProdEdit dial = new Dlg_ProdEdit(mctx, R.style.DialogStyle,
                            mClienteDesc + "(" + MainMod.UtilizadorActivo.Login + ")",
                            linha);
                    dial.setOnDialogResultListener(new Dlg_ProdEdit.OnDialogResultListener() {

                        @Override
                        public void onDialogDismiss(boolean confirmed, Lancamento prod) {
                            // On dismiss, a line the dialog left below zero is dropped; unlike the
                            // panel's edit path, the line keeps its current key.
                            if (linha.Quant < 0) {
                                removeLinhaFromCol(linha);
                            }
                            lvwConfAdpater.this.notifyDataSetChanged();
                        }
                    });
                    dial.show();
                }
            });
            return grid;
        }
    }

    /**
     * Sets selected product information
     *
     * @param linha Lancamento
     * @param scanAfter Boolean, must scan
     */
    private void UpdateProdSel(Lancamento linha, Boolean scanAfter) {
        // Sizes the image button from the increase button's current size, which is 0 until that
        // button has been laid out.
        butProdSel.setImageBitmap(linha.prodImg);
        butProdSel.setMinimumHeight(butProdSelAumentar.getHeight());
        butProdSel.setMinimumWidth(butProdSelAumentar.getWidth());
        butProdSel.setMaxHeight(butProdSelAumentar.getHeight());
        butProdSel.setMaxWidth(butProdSelAumentar.getWidth());
        butProdSel.setAdjustViewBounds(true);
        tvProdSelDescricao.setText(linha.Descricao);
        tvProdSelQuant.setText(Funcoes.string_FDNum(linha.Quant, MainMod.Config_CasaDecQuant));
        tvProdSelObs.setText(linha.ObsLinha);
        // Product-button label: "x " followed by the quantity formatted by string_FDNum with
        // Config_CasaDecQuant, or empty at 0.
        if (linha.Quant > 0) {
            lvwProdutos.ChangeTextAbove(linha.Codigo,
                    "x " + Funcoes.string_FDNum(linha.Quant, MainMod.Config_CasaDecQuant), true);
        } else {
            lvwProdutos.ChangeTextAbove(linha.Codigo, "", true);
        }
        // Only plain lines, with no observation codes and no composition, move mLastChaveSel to
        // their code; composite keys are set by the callers that create them.
        if (linha.CodigosObs.size() == 0
                && linha.ProdutosComp.trim().length() == 0) {
            mLastChaveSel = linha.Codigo;
        }
        // Chains the next scan after an update driven by a barcode.
        if (scanAfter) {
            butCodBarrasPro.performClick();
        }
    }

    /**
     * Loads products list view
     */
    private void ActProdutos() {
        String sqlPro = "";
        ArrayList<String> agArgs = new ArrayList<String>();
        // Blocks the calling thread, polling once a second, until no group or family load holds
        // mLoading; every caller here runs on the UI thread, so the UI waits too.
        if (mLoading) {
            while (mLoading) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
        }

        // The filter code comes from the POS configuration and falls back to the active user's
        // own; an empty code means no filter.
        String filtroCat = MainMod.Conf_POS_FiltroPro;
        if (filtroCat.equals("")) {
            filtroCat = MainMod.UtilizadorActivo.POS_FiltroPro;
        }
        // Three query shapes: PROFAV lists favourites in their Ordem, PRODIA lists the day's
        // products, and anything else lists one group and family. All of them exclude products
        // whose ControloRef or OutUnidades is non-zero and add CountComp, the number of
        // composition rows. With Rest_UsaOutraDescPro set, DescricaoAgeMar replaces Descricao when
        // it is not empty.
        if (mLastGrupoSel.equals("PROFAV")) {
            if (filtroCat.equals("")) {
                sqlPro = "Select Produtos.Codigo,  Produtos.Descricao, ";
                if (MainMod.UtilizadorActivo.Rest_UsaOutraDescPro != 0) {
                    sqlPro = "Select Produtos.Codigo, (Case Length(Produtos.DescricaoAgeMar)  When 0 Then Produtos.Descricao  Else Produtos.DescricaoAgeMar End ) as Descricao, ";
                }
                sqlPro = sqlPro + "Produtos.LvwImg, Produtos.LvwImgHi, Produtos.PoeCaption, (Select Count(Composicao.NumRegisto) from Composicao Where Composicao.Produto = Produtos.Codigo) as CountComp From Produtos Inner Join ProdutosFav on ProdutosFav.Produto = Produtos.Codigo " +
                        "Where Produtos.ControloRef = 0 and PRodutos.OutUnidades = 0 " +
                        "Order By ProdutosFav.Ordem";
            } else {
                // Four arguments for the four placeholders in order: the favourites set, then the
                // group, family and subfamily filters. This branch always selects plain Descricao.
                agArgs.add(filtroCat);
                agArgs.add(filtroCat);
                agArgs.add(filtroCat);
                agArgs.add(filtroCat);
                sqlPro = "Select Produtos.Codigo, Produtos.Descricao, Produtos.LvwImg, Produtos.LvwImgHi, Produtos.PoeCaption, (Select Count(Composicao.NumRegisto) from Composicao Where Composicao.Produto = Produtos.Codigo) as CountComp From Produtos " +
                        "Inner Join Config_POSProdutosFAV as ProdutosFav on ProdutosFav.Codigo = ? and ProdutosFav.Produto = Produtos.Codigo " +
                        "Inner Join Config_POSProdutosGFS as ConfigGrupo on ConfigGrupo.Codigo=? and ConfigGrupo.ChaveTab='G' and ConfigGrupo.ChaveCodigo = Produtos.Grupo " +
                        "Inner Join Config_POSProdutosGFS as ConfigFam on ConfigFam.Codigo=? and ConfigFam.ChaveTab='F' and ConfigFam.ChaveCodigo = Produtos.Familia " +
                        "Inner Join Config_POSProdutosGFS as ConfigSubFam on ConfigSubFam.Codigo=? and ConfigSubFam.ChaveTab='S' and ConfigSubFam.ChaveCodigo = Produtos.SubFamilia " +
                        "Where Produtos.ControloRef = 0 and PRodutos.OutUnidades = 0 " +
                        "Order By ProdutosFav.Ordem";
            }
        } else if (mLastGrupoSel.equals("PRODIA")) {
            if (filtroCat.equals("")) {
                sqlPro = "Select Produtos.Codigo,  Produtos.Descricao, ";
                if (MainMod.UtilizadorActivo.Rest_UsaOutraDescPro != 0) {
                    sqlPro = "Select Produtos.Codigo, (Case Length(Produtos.DescricaoAgeMar)  When 0 Then Produtos.Descricao  Else Produtos.DescricaoAgeMar End ) as Descricao, ";
                }
                sqlPro = sqlPro + "Produtos.LvwImg, Produtos.LvwImgHi, Produtos.PoeCaption, (Select Count(Composicao.NumRegisto) from Composicao Where Composicao.Produto = Produtos.Codigo) as CountComp From Produtos Inner Join ProdutosDia on ProdutosDia.Produto = Produtos.Codigo " +
                        "Where Produtos.ControloRef = 0 and Produtos.OutUnidades = 0 " +
                        "Order By Produtos.Rest_Ordena ";
            } else {
                sqlPro = "Select Produtos.Codigo,  Produtos.Descricao, ";
                if (MainMod.UtilizadorActivo.Rest_UsaOutraDescPro != 0) {
                    sqlPro = "Select Produtos.Codigo, (Case Length(Produtos.DescricaoAgeMar)  When 0 Then Produtos.Descricao  Else Produtos.DescricaoAgeMar End ) as Descricao, ";
                }
                sqlPro = sqlPro + "Produtos.LvwImg, Produtos.LvwImgHi, Produtos.PoeCaption, (Select Count(Composicao.NumRegisto) from Composicao Where Composicao.Produto = Produtos.Codigo) as CountComp From Produtos Inner Join ProdutosDia on ProdutosDia.Produto = Produtos.Codigo " +
                        "Inner Join Config_POSProdutosGFS as ConfigGrupo on ConfigGrupo.Codigo=? and ConfigGrupo.ChaveTab='G' and ConfigGrupo.ChaveCodigo = Produtos.Grupo " +
                        "Inner Join Config_POSProdutosGFS as ConfigFam on ConfigFam.Codigo=? and ConfigFam.ChaveTab='F' and ConfigFam.ChaveCodigo = Produtos.Familia " +
                        "Inner Join Config_POSProdutosGFS as ConfigSubFam on ConfigSubFam.Codigo=? and ConfigSubFam.ChaveTab='S' and ConfigSubFam.ChaveCodigo = Produtos.SubFamilia " +
                        "Where Produtos.ControloRef = 0 and Produtos.OutUnidades = 0 " +
                        "Order By Produtos.Rest_Ordena ";
                // The three filter arguments are added after the SQL text, which is fine because
                // binding depends only on argument order.
                agArgs.add(filtroCat);
                agArgs.add(filtroCat);
                agArgs.add(filtroCat);
            }
        } else {
            if (filtroCat.equals("")) {
                sqlPro = "Select Produtos.Codigo,  Produtos.Descricao, ";
                if (MainMod.UtilizadorActivo.Rest_UsaOutraDescPro != 0) {
                    sqlPro = "Select Produtos.Codigo, (Case Length(Produtos.DescricaoAgeMar)  When 0 Then Produtos.Descricao  Else Produtos.DescricaoAgeMar End ) as Descricao, ";
                }
                sqlPro = sqlPro + "Produtos.LvwImg, Produtos.LvwImgHi, Produtos.PoeCaption, (Select Count(Composicao.NumRegisto) from Composicao Where Composicao.Produto = Produtos.Codigo) as CountComp From Produtos Where " +
                        "Produtos.Grupo=? and Produtos.Familia=? and Produtos.ControloRef = 0 and Produtos.OutUnidades = 0 " +
                        "Order By Produtos.Rest_Ordena";
            } else {
                sqlPro = "Select Produtos.Codigo,  Produtos.Descricao, ";
                if (MainMod.UtilizadorActivo.Rest_UsaOutraDescPro != 0) {
                    sqlPro = "Select Produtos.Codigo, (Case Length(Produtos.DescricaoAgeMar)  When 0 Then Produtos.Descricao  Else Produtos.DescricaoAgeMar End ) as Descricao, ";
                }
                sqlPro = sqlPro + "Produtos.LvwImg, Produtos.LvwImgHi, Produtos.PoeCaption, (Select Count(Composicao.NumRegisto) from Composicao Where Composicao.Produto = Produtos.Codigo) as CountComp From Produtos " +
                        "Inner Join Config_POSProdutosGFS as ConfigGrupo on ConfigGrupo.Codigo=? and ConfigGrupo.ChaveTab='G' and ConfigGrupo.ChaveCodigo = Produtos.Grupo " +
                        "Inner Join Config_POSProdutosGFS as ConfigFam on ConfigFam.Codigo=? and ConfigFam.ChaveTab='F' and ConfigFam.ChaveCodigo = Produtos.Familia " +
                        "Inner Join Config_POSProdutosGFS as ConfigSubFam on ConfigSubFam.Codigo=? and ConfigSubFam.ChaveTab='S' and ConfigSubFam.ChaveCodigo = Produtos.SubFamilia " +
                        "Where Produtos.Grupo=?  and Produtos.Familia=? and Produtos.ControloRef = 0 and Produtos.OutUnidades = 0 " +
                        "Order By Produtos.Rest_Ordena";

                // Filter arguments come first and group and family after them, matching the
                // placeholder order of the joins and then the Where clause; filter "F1", group
                // "G2" and family "10" bind as F1, F1, F1, G2, 10.
                agArgs.add(filtroCat);
                agArgs.add(filtroCat);
                agArgs.add(filtroCat);
            }
            agArgs.add(mLastGrupoSel);
            agArgs.add(mLastFamSel);
        }
        lvwProdutos.setDBEmpresa(dbe);
        // mBusy stays set until the list reports through the listener below that its load
        // finished.
        mBusy = true;
        // The product columns are passed by name from the query, together with the table name, a
        // loading message and the image size for both width and height.
        lvwProdutos.LoadCtrls(
                "Codigo", "Descricao", "PoeCaption",
                "LvwImg", "LvwImgHi",
                "",
                "",
                "Produtos",
                "Carregando Produtos",
                MainMod.Config_LvwImageSize,
                MainMod.Config_LvwImageSize,
                sqlPro,
                agArgs.toArray(new String[agArgs.size()]),
                "CountComp");

        lvwProdutos.setOnLoadFinishedListener(new CT_ButListView.OnLoadListFinishedListener() {
            @Override
            public void onLoadFinished() {
                mBusy = false;
            }
        });
        // Every reload hides the selected-product panel.
        loProdSel.setVisibility(View.GONE);
    }

    private class LoadFamilias extends AsyncTask<Void, Void, Void> {

        /**
         * Families read in the background and turned into buttons on the UI thread.
         */
        private ArrayList<CodDesc> mFamilias = new ArrayList<CodDesc>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            radFamilias.removeAllViews();
            mBusy = true;
            // Clearing the family lets onPostExecute select the first family of the new group.
            mLastFamSel = "";
        }

        @Override
        protected Void doInBackground(Void... params) {
            // When another load holds mLoading this run queries nothing, so onPostExecute builds
            // no family buttons and loads products with an empty family.
            if (mLoading)
                return null;
            mLoading = true;
            // The special groups get one placeholder family with the empty images; onPostExecute
            // then hides the family row and loads products directly.
            if (mLastGrupoSel.equals("PRODIA") || mLastGrupoSel.equals("PROFAV")) {
                mFamilias.add(new CodDesc(mLastGrupoSel, "",
                        mImgEmpty, mImgEmptyHi, null));
            } else {
                try {
                    dbe.open();
                    String filtroCat = MainMod.Conf_POS_FiltroPro;
                    if (filtroCat.equals("")) {
                        filtroCat = MainMod.UtilizadorActivo.POS_FiltroPro;
                    }
                    String sql;
                    mFamilias = new ArrayList<CodDesc>();
                    ArrayList<String> agArgs = new ArrayList<String>();
                    // Lists each family that has at least one product in the selected group,
                    // ordered by description, and narrows it by the group, family and subfamily
                    // filter joins when a filter code is set.
                    if (filtroCat.equals("")) {
                        sql = "Select distinct TabFamPro.Codigo as Codigo, TabFamPro.Descricao as Descricao, TabFamPro.Img, TabFamPro.ImgHi From TabFamPro " +
                                "Inner Join Produtos on Produtos.Familia = TabFamPro.Codigo " +
                                "Where Produtos.Grupo=? Order By Descricao ";
                        agArgs.add(mLastGrupoSel);
                    } else {
                        agArgs.add(filtroCat);
                        agArgs.add(filtroCat);
                        agArgs.add(filtroCat);
                        sql = "Select distinct TabFamPro.Codigo as Codigo, TabFamPro.Descricao as Descricao, TabFamPro.Img, TabFamPro.ImgHi From TabFamPro " +
                                "Inner Join Produtos on Produtos.Familia = TabFamPro.Codigo " +
                                "Inner Join Config_POSProdutosGFS as ConfigGrupo on ConfigGrupo.Codigo=? and ConfigGrupo.ChaveTab='G' and ConfigGrupo.ChaveCodigo = Produtos.Grupo " +
                                "Inner Join Config_POSProdutosGFS as ConfigFam on ConfigFam.Codigo=? and ConfigFam.ChaveTab='F' and ConfigFam.ChaveCodigo = Produtos.Familia " +
                                "Inner Join Config_POSProdutosGFS as ConfigSubFam on ConfigSubFam.Codigo=? and ConfigSubFam.ChaveTab='S' and ConfigSubFam.ChaveCodigo = Produtos.SubFamilia " +
                                " Where Produtos.Grupo=? Order By Descricao ";
                        agArgs.add(mLastGrupoSel);
                    }
                    Cursor curFamilias = dbe.Database().rawQuery(sql,
                            agArgs.toArray(new String[agArgs.size()]));
                    // Each family row needs both Img and ImgHi; a null blob throws, and the catch
                    // ends the loop, keeping the families already read.
                    while (curFamilias.moveToNext()) {
                        byte[] grupoFoto = curFamilias.getBlob(curFamilias.getColumnIndex("Img"));
                        Bitmap imgNor = BitmapFactory.decodeByteArray(grupoFoto, 0,
                                grupoFoto.length);
                        grupoFoto = curFamilias.getBlob(curFamilias.getColumnIndex("ImgHi"));
                        Bitmap imgHi = BitmapFactory.decodeByteArray(grupoFoto, 0,
                                grupoFoto.length);
                        mFamilias.add(new CodDesc(curFamilias.getString(curFamilias
                                .getColumnIndex("Codigo")),
                                curFamilias.getString(curFamilias
                                        .getColumnIndex("Descricao")), imgNor, imgHi, null));
                    }
                    curFamilias.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Cleared even after a failed query, so the next load is not blocked.
            mLoading = false;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // For the special groups mBusy stays true here, and the product-load listener in
            // ActProdutos clears it.
            if (mLastGrupoSel.equals("PROFAV") || mLastGrupoSel.equals("PRODIA")) {
                radFamilias.setVisibility(View.INVISIBLE);
                ActProdutos();
                return;
            }
            radFamilias.setVisibility(View.VISIBLE);
            // Each button shows the getImg_pressed image when pressed, focused or checked and the
            // getImg_nor image otherwise, and it takes its size from the normal image.
            for (int i = 0; i < mFamilias.size(); i++) {
                StateListDrawable drawable = new StateListDrawable();
                drawable.addState(new int[]{
                        android.R.attr.state_pressed
                }, Funcoes.drawable_bitmap2Drawable(mctx, mFamilias.get(i).getImg_pressed()));
                drawable.addState(new int[]{
                        android.R.attr.state_focused
                }, Funcoes.drawable_bitmap2Drawable(mctx, mFamilias.get(i).getImg_pressed()));
                drawable.addState(new int[]{
                        android.R.attr.state_checked
                }, Funcoes.drawable_bitmap2Drawable(mctx, mFamilias.get(i).getImg_pressed()));
                drawable.addState(new int[]{}, Funcoes.drawable_bitmap2Drawable(mctx,
                        mFamilias.get(i).getImg_nor()));
                RadioButton but = new RadioButton(mctx);
                but.setButtonDrawable(drawable);
                but.setTag(mFamilias.get(i).getCodigo());
                RadioGroup.LayoutParams lparams = new RadioGroup.LayoutParams(
                        mFamilias.get(i).getImg_nor().getWidth(),
                        mFamilias.get(i).getImg_nor().getHeight());
                lparams.setMargins(mMarginLeft, 0, 0, 0);
                radFamilias.addView(but, lparams);
                but.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mLastFamSel = v.getTag().toString();
                        ActProdutos();
                    }
                });
                // The first family becomes the selection, so for families "01" and "02" button
                // "01" is checked and its products load.
                if (mLastFamSel.trim().length() == 0) {
                    mLastFamSel = mFamilias.get(i).getCodigo();
                    but.setChecked(true);
                }
            }
            // Cleared before ActProdutos, which sets it again until the product list finishes.
            mBusy = false;
            ActProdutos();
            mFamilias.clear();
        }
    }

    private class LoadGrupos extends AsyncTask<Void, Void, Void> {

        /**
         * Groups read in the background: the special PRODIA and PROFAV entries come first when
         * present, then the regular groups.
         */
        private ArrayList<CodDesc> mGrupos = new ArrayList<CodDesc>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mBusy = true;
            radGrupos.removeAllViews();
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (mLoading)
                return null;
            mLoading = true;
            // Reset so that onPostExecute checks the first group button it adds.
            mLastGrupoSel = "";
            String sql;
            String filtroCat = MainMod.Conf_POS_FiltroPro;
            if (filtroCat.equals("")) {
                filtroCat = MainMod.UtilizadorActivo.POS_FiltroPro;
            }
            try {
                dbe.open();
                mGrupos = new ArrayList<CodDesc>();
                ArrayList<String> agArgs = new ArrayList<String>();
                boolean adicionaFavorito = false;
                boolean hasProDia = false;
                // The day's products group is offered only when ProdutosDia has rows for this
                // date, counted within the filter joins when a filter is set.
                String dataHoje = Funcoes.string_getCurrentDateAMD();
                if (filtroCat.equals("")) {
                    sql = "Select Count(NumRegisto) as Contagem from ProdutosDia Where Data=?";
                    agArgs.add(dataHoje);
                } else {
                    agArgs.add(filtroCat);
                    agArgs.add(filtroCat);
                    agArgs.add(filtroCat);
                    sql = "Select Count(ProdutosDia.NumRegisto) as Contagem from ProdutosDia " +
                            "Inner Join Produtos on Produtos.Codigo = ProdutosDia.Produto " +
                            "Inner Join Config_POSProdutosGFS as ConfigGrupo on ConfigGrupo.Codigo=? and ConfigGrupo.ChaveTab='G' and ConfigGrupo.ChaveCodigo = Produtos.Grupo " +
                            "Inner Join Config_POSProdutosGFS as ConfigFam on ConfigFam.Codigo=? and ConfigFam.ChaveTab='F' and ConfigFam.ChaveCodigo = Produtos.Familia " +
                            "Inner Join Config_POSProdutosGFS as ConfigSubFam on ConfigSubFam.Codigo=? and ConfigSubFam.ChaveTab='S' and ConfigSubFam.ChaveCodigo = Produtos.SubFamilia " +
                            "Where ProdutosDia.Data=?";
                    agArgs.add(dataHoje);
                }
                Cursor curPro = dbe.Database().rawQuery(sql, agArgs.toArray(new String[agArgs.size()]));
                if (curPro.moveToNext()) {
                    hasProDia = curPro.getInt(curPro.getColumnIndex("Contagem")) > 0;
                }
                curPro.close();
                // A special group is added only when its ImgAux image row exists; adicionaFavorito
                // ends true only if at least one special group was actually added.
                if (hasProDia) {
                    adicionaFavorito = true;
                    curPro = dbe.Database().rawQuery("Select Img, ImgHi from ImgAux Where Chave=?",
                            new String[]{"PRODIA"});
                    if (curPro.moveToNext()) {
                        byte[] grupoFoto = curPro.getBlob(curPro.getColumnIndex("Img"));
                        Bitmap imgNor = BitmapFactory.decodeByteArray(grupoFoto, 0,
                                grupoFoto.length);
                        grupoFoto = curPro.getBlob(curPro.getColumnIndex("ImgHi"));
                        Bitmap imgHi = BitmapFactory.decodeByteArray(grupoFoto,
                                0, grupoFoto.length);
                        mGrupos.add(new CodDesc("PRODIA", "Produtos do Dia", imgNor,
                                imgHi, null));
                    } else {
                        adicionaFavorito = false;
                    }
                    curPro.close();
                }
                // Favourites are offered only when the user's RestUsaFav is 1 and at least one
                // favourite row exists: in ProdutosFav without a filter, or under the filter code
                // in Config_POSProdutosFAV.
                if (MainMod.UtilizadorActivo.RestUsaFav == 1) {
                    boolean adicionaFav = false;
                    ArrayList<String> agArgsFav = new ArrayList<String>();
                    if (filtroCat.equals("")) {
                        sql = "Select Count(NumRegisto) as Contagem from ProdutosFav ";
                    } else {
                        sql = "Select Count(Config_POSProdutosFAV.NumRegisto) as Contagem From Config_POSProdutosFAV Where Config_POSProdutosFAV.Codigo = ?";
                        agArgsFav.add(filtroCat);
                    }
                    curPro = dbe.Database().rawQuery(sql, agArgsFav.toArray(new String[agArgsFav.size()]));
                    if (curPro.moveToNext()) {
                        adicionaFav = curPro.getInt(curPro.getColumnIndex("Contagem")) > 0;
                    }
                    curPro.close();
                    if (adicionaFav) {
                        curPro = dbe.Database().rawQuery("Select Img, ImgHi from ImgAux Where Chave=?",
                                new String[]{"PROFAV"});
                        if (curPro.moveToNext()) {
                            byte[] grupoFoto = curPro.getBlob(curPro.getColumnIndex("Img"));
                            Bitmap imgNor = BitmapFactory.decodeByteArray(grupoFoto, 0,
                                    grupoFoto.length);
                            grupoFoto = curPro.getBlob(curPro.getColumnIndex("ImgHi"));
                            Bitmap imgHi = BitmapFactory.decodeByteArray(grupoFoto, 0,
                                    grupoFoto.length);
                            mGrupos.add(new CodDesc("PROFAV", "Favoritos", imgNor, imgHi, null));
                            adicionaFavorito = true;
                        }
                        curPro.close();
                    }
                }
                // The ImgAux row keyed by an empty Chave supplies mImgEmpty and mImgEmptyHi for
                // the placeholder family of the special groups.
                if (adicionaFavorito) {
                    //Coloca a imagem vazia
                    curPro = dbe.Database()
                            .rawQuery("Select Img, ImgHi from ImgAux Where Chave=''", null);
                    if (curPro.moveToNext()) {
                        byte[] grupoFoto = curPro.getBlob(curPro.getColumnIndex("Img"));
                        mImgEmpty = BitmapFactory.decodeByteArray(grupoFoto, 0, grupoFoto.length);
                        grupoFoto = curPro.getBlob(curPro.getColumnIndex("ImgHi"));
                        mImgEmptyHi = BitmapFactory
                                .decodeByteArray(grupoFoto, 0, grupoFoto.length);
                    }
                    curPro.close();
                }
                // Regular groups: each group with at least one product, or with a product passing
                // all three filter joins when a filter is set, ordered by description.
                agArgs.clear();
                if (filtroCat.equals("")) {
                    sql = "Select distinct TabGrupoPro.Codigo as Codigo, TabGrupoPro.Descricao as Descricao, TabGrupoPro.Img, TabGrupoPro.ImgHi From TabGrupoPro " +
                            "Inner Join Produtos on Produtos.Grupo = TabGrupoPro.Codigo " +
                            "Order By Descricao ";
                } else {
                    agArgs.add(filtroCat);
                    agArgs.add(filtroCat);
                    agArgs.add(filtroCat);
                    sql = "Select distinct TabGrupoPro.Codigo as Codigo, TabGrupoPro.Descricao as Descricao, TabGrupoPro.Img, TabGrupoPro.ImgHi From TabGrupoPro " +
                            "Inner Join Produtos on Produtos.Grupo = TabGrupoPro.Codigo " +
                            "Inner Join Config_POSProdutosGFS as ConfigGrupo on ConfigGrupo.Codigo=? and ConfigGrupo.ChaveTab='G' and ConfigGrupo.ChaveCodigo = Produtos.Grupo " +
                            "Inner Join Config_POSProdutosGFS as ConfigFam on ConfigFam.Codigo=? and ConfigFam.ChaveTab='F' and ConfigFam.ChaveCodigo = Produtos.Familia " +
                            "Inner Join Config_POSProdutosGFS as ConfigSubFam on ConfigSubFam.Codigo=? and ConfigSubFam.ChaveTab='S' and ConfigSubFam.ChaveCodigo = Produtos.SubFamilia " +
                            "Order By Descricao ";
                }
                curPro = dbe.Database().rawQuery(sql, agArgs
                        .toArray(new String[agArgs.size()]));
                while (curPro.moveToNext()) {
                    byte[] grupoFoto = curPro.getBlob(curPro.getColumnIndex("Img"));
                    Bitmap imgNor = BitmapFactory.decodeByteArray(grupoFoto, 0,
                            grupoFoto.length);
                    grupoFoto = curPro.getBlob(curPro.getColumnIndex("ImgHi"));
                    Bitmap imgHi = BitmapFactory.decodeByteArray(grupoFoto, 0,
                            grupoFoto.length);
                    mGrupos.add(new CodDesc(curPro.getString(curPro
                            .getColumnIndex("Codigo")), curPro
                            .getString(curPro.getColumnIndex("Descricao")), imgNor,
                            imgHi, null));
                }
                curPro.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mLoading = false;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Buttons are added in list order, so the special groups come first.
            for (int i = 0; i < mGrupos.size(); i++) {
                StateListDrawable drawable = new StateListDrawable();
                drawable.addState(new int[]{
                        android.R.attr.state_pressed
                }, Funcoes.drawable_bitmap2Drawable(mctx, mGrupos.get(i)
                        .getImg_pressed()));
                drawable.addState(new int[]{
                        android.R.attr.state_focused
                }, Funcoes.drawable_bitmap2Drawable(mctx, mGrupos.get(i)
                        .getImg_pressed()));
                drawable.addState(new int[]{
                        android.R.attr.state_checked
                }, Funcoes.drawable_bitmap2Drawable(mctx, mGrupos.get(i)
                        .getImg_pressed()));
                drawable.addState(new int[]{}, Funcoes.drawable_bitmap2Drawable(mctx,
                        mGrupos.get(i).getImg_nor()));
                RadioButton but = new RadioButton(mctx);
                but.setButtonDrawable(drawable);
                but.setTag(mGrupos.get(i).getCodigo());
                RadioGroup.LayoutParams lparams = new RadioGroup.LayoutParams(
                        mGrupos.get(i).getImg_nor().getWidth(),
                        mGrupos.get(i).getImg_nor().getHeight());
                lparams.setMargins(mMarginLeft, 0, 0, 0);
                radGrupos.addView(but, lparams);
                // The first button is checked before its listener is attached, so this automatic
                // selection does not start LoadFamilias; the explicit call after the loop does.
                if (mLastGrupoSel.trim().length() == 0) {
                    but.setChecked(true);
                    mLastGrupoSel = mGrupos.get(i).getCodigo();
                }
                but.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Only the newly checked button reacts; the RadioGroup unchecks the
                        // previous button, which fires its listener with false.
                        if (isChecked) {
                            mLastGrupoSel = buttonView.getTag().toString();
                            new LoadFamilias().execute();
                        }
                    }
                });
            }
            mBusy = false;
            new LoadFamilias().execute();
            mGrupos.clear();
        }
    }

    /**
     * Returns an item from its collection position
     *
     * @param pos position
     * @return item
     */
    private Lancamento getItemFromCol(int pos) {
        // Walks the values in insertion order up to pos, so each row lookup costs time in
        // proportion to pos; a position past the end returns null.
        int cont = -1;
        for (Lancamento linha : mLancamentos.values()) {
            cont++;
            if (cont == pos)
                return linha;
        }
        return null;
    }

    /**
     * Removes an item from collection
     *
     * @param linha Lancamento
     */
    private void removeLinhaFromCol(Lancamento linha) {
        // The entry holding this very line is removed, whatever key it is stored under (plain
        // code, code + composition, or code + observation codes).
        try {
            // On a LinkedHashMap, values().remove removes the first matching entry from the map
            // itself.
            mLancamentos.values().remove(linha);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates the quantities shown above the products list view
     */
    private void actTextAboveProdutos() {
        // Only non-zero lines set a label, and nothing is cleared first; several lines of one code
        // write the same label, so the last line in insertion order wins.
        for (Lancamento linha : mLancamentos.values()) {
            if (linha.Quant != 0)
                lvwProdutos.ChangeTextAbove(linha.Codigo,
                        "x " + Funcoes.string_FDNum(linha.Quant, MainMod.Config_CasaDecQuant), false);
        }
        lvwProdutos.NotifyDataSetChanged();
    }

    /**
     * Resolves a scanned code to a product and passes it to PerformTouchProdutos with a follow-up
     * scan.
     */
    private class CheckProdutoCodigoBarras extends AsyncTask<Void, Void, Boolean> {

        private String mProCodigo, mProDescricao = "", mTag = "";
        ProgressDialog diag;

        /**
         * mProCodigo starts as the scanned text and is replaced by the stored code when a product
         * is found.
         */
        public CheckProdutoCodigoBarras(String proCodigo) {
            mProCodigo = proCodigo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Progress dialog that is indeterminate and cannot be cancelled while the lookup runs.
            diag = ProgressDialog.show(mctx, "Aguarde por Favor", "Validando Produto", true, false);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Uses its own DB_Empresa on the background thread instead of the activity's dbe, and
            // closes it in finally.
            DB_Empresa tmpDBe = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
            boolean result = false;
            try {
                tmpDBe.open();
                String sql = "Select Produtos.Codigo,  Produtos.Descricao, ";
                if (MainMod.UtilizadorActivo.Rest_UsaOutraDescPro != 0) {
                    sql = "Select Produtos.Codigo, (Case Length(Produtos.DescricaoAgeMar)  When 0 Then Produtos.Descricao  Else Produtos.DescricaoAgeMar End ) as Descricao, ";
                }
                // The scanned text must equal Produtos.Codigo exactly; CountComp is read as a
                // string so it can go straight into the tagimgNor check, where "0" means no
                // composition.
                sql = sql + "(Select Count(Composicao.NumRegisto) from Composicao Where Composicao.Produto = Produtos.Codigo) as CountComp From Produtos Where Produtos.Codigo=? ";
                {
                    Cursor curPro = tmpDBe.Database().rawQuery(sql,
                            new String[]{mProCodigo});
                    if (curPro.moveToNext()) {
                        mProCodigo = curPro.getString(curPro
                                .getColumnIndex("Codigo"));
                        mProDescricao = curPro.getString(curPro
                                .getColumnIndex("Descricao"));
                        mTag = curPro.getString(curPro.getColumnIndex("CountComp"));
                        result = true;
                    }
                    curPro.close();
                }
            } catch (Exception e) {
            } finally {
                if (tmpDBe.Database().isOpen()) {
                    tmpDBe.Database().close();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            diag.dismiss();
            if (result) {
                // A found product is added like a touch and the scan button is pressed again; an
                // unknown code shows a message and ends the chain.
                PerformTouchProdutos(mProCodigo, mProDescricao, mTag, true);
            } else {
                Toast.makeText(mctx, "Produto não validado", Toast.LENGTH_LONG).show();

            }
        }
    }
}
