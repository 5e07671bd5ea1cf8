/*
 * Shows a dialog that lists kitchen orders ready for delivery, lets the user tick products, and
 * sends the ticked ones to a web service. On creation and on each refresh, GetPedidosCozinha calls
 * the server and, on success, starts LoadPedidos. LoadPedidos reads the local HistoricoCopa table,
 * groups its rows into Pedido objects and installs a new PedidosAdapter. OK joins the checked
 * products' NumRegistoHC values for EntregaProdutos. After a successful delivery,
 * CheckNovosPedidosParaEntrega either reloads the list or closes the dialog reporting true. Each
 * task starts the next from onPostExecute on the UI thread, and they share m_tabela, m_adapter,
 * the progress bar and the buttons.
 */
package pt.elsif.verbapad;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class Dlg_EntregaPedidos extends Dialog {

    /**
     * Context used for the database, the web service, inflaters, resources and alerts.
     */
    private Context mctx;

    /**
     * Optional receiver of the outcome; while it is null, Cancel and the final close only dismiss
     * the dialog.
     */
    private OnDialogEntregaPedidoResultListener mResultListener=null;
    /**
     * Outcome passed to the listener: false after Cancel, true once a delivery succeeded and the
     * server reports no further ready orders.
     */
    private boolean mRet=false;

    private Button butCancelar;
    private Button butOk;
    private ImageButton  butRefresh;
    ListView m_listview;
    /**
     * Replaced by each LoadPedidos run on its background thread; the adapter built afterwards
     * keeps its own reference to the list it was given.
     */
    ArrayList<Pedido> m_tabela;
    private ProgressBar m_pgbar;

    /**
     * Null until the first LoadPedidos reaches onPostExecute; OK reads the checked products
     * through it.
     */
    private PedidosAdapter m_adapter;

    /**
     * Same object as Dlg_EntregaPedidos.this; the inner listeners use it to reach mResultListener.
     */
    private Dlg_EntregaPedidos thisInstance;

    /**
     * Both constructors build the whole UI and immediately start the first server fetch, so
     * loading begins as soon as the dialog object exists, before show() is called.
     */
    public Dlg_EntregaPedidos(Context context) {
        super(context);
        mctx = context;
        thisInstance=this;
        InitDialog();
    }

    public Dlg_EntregaPedidos(Context context, int theme) {
        super(context,theme);
        mctx = context;
        thisInstance=this;
        InitDialog();
    }

    public void setOnDialogResultListener(OnDialogEntregaPedidoResultListener mResultListener) {
        this.mResultListener = mResultListener;
    }

    /**
     * Called with false on Cancel and with true when the dialog closes after delivering, never on
     * a failed server call.
     */
    public interface OnDialogEntregaPedidoResultListener {
        void OnDialogEntregaPedido(boolean result);
    }


    /**
     * setContentView must come first because every findViewById below looks in that layout. The
     * method ends by starting the fetch-then-load chain.
     */
    private void InitDialog() {

        setContentView(R.layout.act_entregapedidos);

        this.setTitle("Produtos disponíveis para entrega");

        butCancelar = (Button) this.findViewById(R.id.act_entregapedidos_bCancelar);
        butOk = (Button) this.findViewById(R.id.act_entregapedidos_bOK);
        butRefresh=(ImageButton) this.findViewById(R.id.act_entregapedidos_butRefresh);
        m_listview=(ListView) this.findViewById(R.id.act_entregapedidos_lvwPedidos);
        m_pgbar=(ProgressBar) this.findViewById(R.id.act_entregapedidos_pgbar);

        MainMod.SetActivityBackground(this);

        butCancelar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Reports false and closes; ticked products are discarded with the dialog.
                mRet=false;
                if (thisInstance.mResultListener!=null) {
                    thisInstance.mResultListener.OnDialogEntregaPedido(mRet);
                }
                Dlg_EntregaPedidos.this.dismiss();
            }
        });

        butRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Re-runs the full chain: the server fetch, then a local reload that rebuilds the
                // list with every product unchecked.
                GetPedidosCozinha WSTask=new GetPedidosCozinha();
                WSTask.execute();
            }
        });

        butOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Collects record numbers with a trailing separator, e.g. checked products 12 and
                // 15 give "12;15;".
                StringBuilder mlinhas=new StringBuilder();
                boolean boolMarcados=false;

                // The list shown is read through its adapter, which stays null until the first
                // LoadPedidos has run, so OK can be pressed before any data exists.
                for (int h = 0; m_adapter != null && h < m_adapter.getCount(); h++) {
                    Pedido pedido=(Pedido) m_adapter.getItem(h);

                    for (int i = 0; i <pedido.Produtos.size(); i++) {
                        ProdutoPedido prod=pedido.Produtos.get(i);
                        if (prod.checked==true) {
                            mlinhas.append(prod.NumRegistoHC);
                            mlinhas.append(";");
                            boolMarcados=true;
                        }
                    }
                }

                // Only calls the server when at least one product is ticked; otherwise the fail
                // sound plays, an alert is shown and the dialog stays open.
                if (boolMarcados) {
                    EntregaProdutos WSTask=new EntregaProdutos();
                    WSTask.execute(mlinhas.toString());
                }
                else {
                    VibraSounds.Play_Fail(mctx);
                    new Alert(mctx).ShowInfoAlert("Atenção", "Não selecionou nenhum pedido para entregar!", "OK");
                }

            }
        });

        GetPedidosCozinha WSTask=new GetPedidosCozinha();
        WSTask.execute();
    }

    /**
     * Flips each product's own flag instead of setting them all to one value. An order with one of
     * three products ticked therefore ends with the other two ticked. notifyDataSetChanged redraws
     * the rows so getView picks up the new flags.
     */
    private void InvertePedido(Pedido pedido) {

        for (int i = 0; i < pedido.Produtos.size(); i++) {
            ProdutoPedido produto=pedido.Produtos.get(i);
            produto.checked=!produto.checked;
        }
        m_adapter.notifyDataSetChanged();

    }


    /**
     * Background call to the server with the configured zone, a true flag and the active user.
     * Success chains to LoadPedidos, which hides the progress bar; failure restores the buttons
     * and shows the server's error text.
     */
    private class GetPedidosCozinha extends AsyncTask<Void, Void, Boolean> {

        private String lastError="";

        @Override
        protected Boolean doInBackground(Void... params) {

            ServiceConnect wsCon=new ServiceConnect(mctx,MainMod.WS_ServerAddress);
            boolean success=wsCon.GetPedidosCozinha(MainMod.Config_ZonaPedidos,true,MainMod.UtilizadorActivo.Utilizador);
            // Copied on the background thread so onPostExecute can add it to the alert on the UI
            // thread.
            lastError=wsCon.lastErrorMsg;
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success==true) {

                LoadPedidos WSTask=new LoadPedidos();
                WSTask.execute();
            }
            else {
                // The list hidden in onPreExecute stays hidden after a failure; only the buttons
                // come back.
                m_pgbar.setVisibility(View.GONE);
                butOk.setVisibility(View.VISIBLE);
                butCancelar.setVisibility(View.VISIBLE);
                VibraSounds.Play_Fail(mctx);
                new Alert(mctx).ShowInfoAlert("ERRO", "Ocorreu um erro ao tentar aceder a informação no servidor!\n"+lastError,"OK");
            }
            super.onPostExecute(success);
        }

        @Override
        protected void onPreExecute() {
            // Hides the list and shows the progress bar while the fetch and the reload run.
            m_listview.setVisibility(View.GONE);
            m_pgbar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }
    }

    /**
     * Sends the semicolon-joined record numbers to EntregaPedidosProntos. On failure the dialog
     * stays open with the current ticks intact, so OK can be pressed again.
     */
    private class EntregaProdutos extends AsyncTask<String, Void, Boolean> {

        private String lastError="";

        @Override
        protected void onPreExecute() {
            m_pgbar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {

            // The single argument is the string built by the OK handler.
            String linhas=params[0];
            Boolean success=false;

            ServiceConnect wsCon=new ServiceConnect(mctx,MainMod.WS_ServerAddress);
            success=wsCon.EntregaPedidosProntos(linhas);
            lastError=wsCon.lastErrorMsg;
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {

            m_pgbar.setVisibility(View.GONE);

            // Success does not close the dialog directly; it first asks whether more orders are
            // ready.
            if (success==true) {

                CheckNovosPedidosParaEntrega WSTask = new CheckNovosPedidosParaEntrega();
                WSTask.execute();

            }
            else {
                VibraSounds.Play_Fail(mctx);
                new Alert(mctx).ShowInfoAlert("ERRO", "Ocorreu um erro ao tentar aceder a informação no servidor!\n"+lastError,"OK");
            }
            super.onPostExecute(success);
        }
    }

    /**
     * Asks the server whether the active user still has ready orders. True restarts the
     * fetch-and-reload chain so the new orders appear; false reports true to the listener and
     * closes the dialog.
     */
    private class CheckNovosPedidosParaEntrega extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            Boolean result=false;
            ServiceConnect wsCon=new ServiceConnect(mctx,MainMod.WS_ServerAddress);
            result=wsCon.CheckPedidosProntos(MainMod.UtilizadorActivo.Utilizador);
            return result;

        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                GetPedidosCozinha WSTask=new GetPedidosCozinha();
                WSTask.execute();
            }
            else {
                mRet=true;
                if (thisInstance.mResultListener!=null) {
                    thisInstance.mResultListener.OnDialogEntregaPedido(mRet);
                }
                Dlg_EntregaPedidos.this.dismiss();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Builds the order list from the local table in the background, then swaps in a new adapter
     * and shows the list and buttons on the UI thread.
     */
    public class LoadPedidos extends AsyncTask<Void, Void, Void> {
        private boolean blnVerProntos=false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // A fresh list on every run, so ticks made before a reload are not carried over; each
            // product is created with checked=false.
            m_tabela = new ArrayList<Pedido>();

            DB_Transf mDB_Transf=new DB_Transf(mctx,MainMod.DB_TransfTabName);
            mDB_Transf.open();
            // Keeps rows that are available and not cancelled, and treats a null Entregue as not
            // delivered through ifnull. The sort order is what lets the loop below group rows.
            String sql="Select * from HistoricoCopa " +
                    "Where " +
                    "Disponivel='S' " +
                    "and Anulacao='N' " +
                    "and ifnull(Entregue,'')<>'S' " +
                    "Order By Cliente,NumeroPedido ";

            Cursor mc=mDB_Transf.Database().rawQuery(sql,null);
            if (mc!=null) {

                // With no matching rows m_tabela stays empty and the adapter shows an empty list.
                if (mc.getCount()>0) {
                    mc.moveToFirst();
                    // The first row seeds the current order's keys and header; the loop then adds
                    // that same row as the first product.
                    String lastNum=mc.getString(mc.getColumnIndex("NumeroPedido"));
                    String lastCliente=mc.getString(mc.getColumnIndex("Cliente"));;
                    ArrayList<ProdutoPedido> mProdutos=new ArrayList<ProdutoPedido>();

                    Pedido mPedido=new Pedido();
                    mPedido.NumPedido=lastNum;
                    mPedido.Cliente=lastCliente;
                    mPedido.CliDesc=mc.getString(mc.getColumnIndex("CliDesc"));
                    mPedido.CliDescOutra=mc.getString(mc.getColumnIndex("CliDescOutra"));
                    mPedido.DataPedido=mc.getString(mc.getColumnIndex("DataPedido"));
                    mPedido.HoraPedido=mc.getString(mc.getColumnIndex("HoraPedido"));
                    mPedido.Utilizador=mc.getString(mc.getColumnIndex("Utilizador"));
                    mPedido.UtilDesc=mc.getString(mc.getColumnIndex("UtilDesc"));
                    mPedido.TodoPronto=mc.getInt(mc.getColumnIndex("TodoPronto"));

                    // Example: rows keyed (C1,5),(C1,5),(C1,7),(C2,5) give three orders: C1/5 with
                    // two products, C1/7 with one and C2/5 with one. Both keys are compared
                    // because one order number can appear under two clients.
                    do {

                        // Rows are grouped into one order while Cliente and NumeroPedido both stay
                        // the same. This only works because the query sorts by Cliente and
                        // NumeroPedido, so all rows of one order are adjacent.
                        if (!lastCliente.equals(mc.getString(mc.getColumnIndex("Cliente"))) || !lastNum.equals(mc.getString(mc.getColumnIndex("NumeroPedido")))) {

                            // Closes the current order before starting the next. The row that
                            // triggered the change becomes the first product of the new order.
                            mPedido.Produtos=mProdutos;
                            m_tabela.add(mPedido);

                            lastNum=mc.getString(mc.getColumnIndex("NumeroPedido"));
                            lastCliente=mc.getString(mc.getColumnIndex("Cliente"));;
                            mProdutos=new ArrayList<ProdutoPedido>();

                            mPedido=new Pedido();
                            mPedido.NumPedido=lastNum;
                            mPedido.Cliente=lastCliente;
                            mPedido.CliDesc=mc.getString(mc.getColumnIndex("CliDesc"));
                            mPedido.CliDescOutra=mc.getString(mc.getColumnIndex("CliDescOutra"));
                            mPedido.DataPedido=mc.getString(mc.getColumnIndex("DataPedido"));
                            mPedido.HoraPedido=mc.getString(mc.getColumnIndex("HoraPedido"));
                            mPedido.Utilizador=mc.getString(mc.getColumnIndex("Utilizador"));
                            mPedido.UtilDesc=mc.getString(mc.getColumnIndex("UtilDesc"));
                            mPedido.TodoPronto=mc.getInt(mc.getColumnIndex("TodoPronto"));
                        }

                        ProdutoPedido produto=new ProdutoPedido();

                        produto.Produto=mc.getString(mc.getColumnIndex("Produto"));
                        produto.Descricao=mc.getString(mc.getColumnIndex("Descricao"));
                        produto.IdentificaMovPro=mc.getString(mc.getColumnIndex("IdentificaMovPro"));
                        produto.ObsLinha=mc.getString(mc.getColumnIndex("ObsLinha"));
                        produto.Quantidade=mc.getDouble(mc.getColumnIndex("Quantidade"));
                        produto.checked=false;
                        produto.NumRegistoHC=mc.getInt(mc.getColumnIndex("NumRegistoHC"));
                        // DataSys is parsed with the pattern yyyy-MM-dd HH:mm:ss.
                        produto.DataSys=Funcoes.gregoriancalendar_getDateFromDateTime(
                                mc.getString(mc.getColumnIndex("DataSys")),
                                "yyyy-MM-dd HH:mm:ss");

                        mProdutos.add(produto);

                    } while (mc.moveToNext());

                    // The last group is never closed inside the loop, because a group is only
                    // closed when a different row follows, so it is added here.
                    mPedido.Produtos=mProdutos;
                    m_tabela.add(mPedido);
                }

                mc.close();
            }
            // Closed whether or not the cursor was obtained.
            mDB_Transf.close();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // The new adapter replaces the old one both in the ListView and in m_adapter, which
            // the OK handler reads.
            PedidosAdapter adapter = new PedidosAdapter(mctx, m_tabela);
            m_adapter=adapter;

            m_listview.setAdapter(adapter);

            m_pgbar.setVisibility(View.GONE);
            m_listview.setVisibility(View.VISIBLE);
            butOk.setVisibility(View.VISIBLE);
            butCancelar.setVisibility(View.VISIBLE);
            super.onPostExecute(result);

        }

    }

    /**
     * Renders one row per Pedido: a header label plus one inflated product layout for each
     * ProdutoPedido, all reading and writing the products' checked flags.
     */
    public class PedidosAdapter extends BaseAdapter {

        private ArrayList<Pedido> elements;
        private Context c;

        public PedidosAdapter(Context c, ArrayList<Pedido> elements) {
            this.elements = elements;
            this.c = c;
        }

        @Override
        public int getCount() {
            return elements.size();
        }

        @Override
        public Object getItem(int position) {
            return elements.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions.
            return position;
        }

        public void Remove(int position){
            notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A recycled row is emptied and dropped, so every call inflates a new row. Per-row
            // state such as the green header therefore never carries over from another order.
            if (convertView!=null) {
                ((LinearLayout) convertView).removeAllViews();
                convertView=null;
            }

            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(R.layout.act_entregapedidos_row, null);
                // The row's view id is set to its list position.
                convertView.setId(position);
            }

            // This reads elements, the list the adapter was built with, not m_tabela, which the
            // next load replaces on its background thread.
            final Pedido mPedido = elements.get(position);
            LinearLayout lo_produtos=(LinearLayout) convertView.findViewById(R.id.act_entregapedidos_row_lo_produtos);
            TextView lblCabecPedido = (TextView) convertView.findViewById(R.id.act_entregapedidos_row_lblCapPedido);
            lblCabecPedido.setTag(mPedido);

            // Header name fallback: CliDescOutra, then CliDesc, then the client code. For example,
            // an empty CliDescOutra with CliDesc "Mesa 3" shows "Mesa 3".
            String mCliente=mPedido.CliDescOutra;
            if (mCliente.length()==0) {
                mCliente=mPedido.CliDesc;
            }
            if (mCliente.length()==0) {
                mCliente=mPedido.Cliente;
            }

            lblCabecPedido.setText("Pedido: "+mPedido.NumPedido+
                    " ("+mPedido.UtilDesc+")"+
                    " / "+mCliente);

            if (mPedido.TodoPronto==1) {
                lblCabecPedido.setBackgroundColor(mctx.getResources().getColor(R.color.green));
                lblCabecPedido.setTextColor(mctx.getResources().getColor(R.color.white));
            }

            // A long press on the header inverts every product of that order. Returning false
            // leaves the event unconsumed.
            lblCabecPedido.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            Pedido mPedido=(Pedido) view.getTag();
                            InvertePedido(mPedido);
                            return false;
                        }
                    }
            );

            for (int i = 0; i < mPedido.Produtos.size(); i++) {

                // Per-product view id, made by joining the string_Zerar results for the row
                // position and the product index, parsing them as a long and casting to int. The
                // lookup reuses a product view with that id, otherwise it inflates and adds one.
                long lid=Long.parseLong(Funcoes.string_Zerar(String.valueOf(position),10)+
                        Funcoes.string_Zerar(String.valueOf(i),10));

                RelativeLayout lo_produto=(RelativeLayout) lo_produtos.findViewById((int) lid);
                if (lo_produto==null) {

                    LayoutInflater layoutInflater = (LayoutInflater) mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    lo_produto = (RelativeLayout) layoutInflater.inflate(
                            R.layout.act_entregapedidos_row_produtos, null);
                    lo_produto.setId((int) lid);
                    lo_produtos.addView(lo_produto);

                }
                // The product is tagged on both the checkbox image and the description text.
                // Tapping either passes the tapped view and the image to MainMod.CheckUncheck.
                final ProdutoPedido mProduto=mPedido.Produtos.get(i);

                final ImageView imgChk = (ImageView) lo_produto.findViewById(R.id.act_entregapedidos_row_produtos_chkimg);
                imgChk.setTag(mProduto);
                imgChk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MainMod.CheckUncheck(view,imgChk);
                    }
                });

                // The image follows the checked flag, so the redraw after InvertePedido shows the
                // inverted state.
                if (mProduto.checked==true) {
                    imgChk.setImageResource(R.drawable.checkbox_48);
                }
                else {
                    imgChk.setImageResource(R.drawable.checkbox_unchecked_48);
                }

                TextView txtQuantidade = (TextView) lo_produto.findViewById(R.id.act_entregapedidos_row_produtos_txtQuantidade);
                txtQuantidade.setText(MainMod.fmtQuantidade(mProduto.Quantidade)+"x");

                TextView txtProduto=(TextView) lo_produto.findViewById(R.id.act_entregapedidos_row_produtos_txtProduto);
                txtProduto.setText(mProduto.Descricao);
                txtProduto.setTag(mProduto);
                txtProduto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MainMod.CheckUncheck(view,imgChk);
                    }
                });

                TextView txtObsLinha=(TextView) lo_produto.findViewById(R.id.act_entregapedidos_row_produtos_txtObsLinha);
                txtObsLinha.setText(mProduto.ObsLinha);

                TextView txtDataHoraPedido=(TextView) lo_produto.findViewById(R.id.act_entregapedidos_row_produtos_txtDataHoraPedido);

                // The observation line takes no space when ObsLinha is empty.
                if (mProduto.ObsLinha.length()==0) {
                    txtObsLinha.setVisibility(View.GONE);
                }
                else {
                    txtObsLinha.setVisibility(View.VISIBLE);
                }

            }

            return convertView;
        }

    }

}
