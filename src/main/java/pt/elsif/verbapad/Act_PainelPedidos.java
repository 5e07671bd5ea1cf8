/*
 * Shows a self-refreshing panel of orders. GetPedidosCozinha asks the server, through
 * ServiceConnect, for the orders of the configured zone. LoadPedidos then reads the local
 * HistoricoCopa table into Pedido objects with their product lines, and LoadPedidosResumo totals
 * the quantities per product for a second list. After each successful load, a one-second Timer
 * posts DISPLAY_DATA to mHandler, which redraws elapsed-time labels and starts the next fetch when
 * its countdown runs out. A fetch cancels the timer and a finished load starts a new one unless
 * stopTimer is set; tapping a product line or long-pressing an order header sends a ready state
 * through PedidosCozinhaPronto.
 */
package pt.elsif.verbapad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

public class Act_PainelPedidos extends Activity {

	private Context mctx;

	private CT_WindowTop ctw;
	private ProgressBar m_pgbar;
	private ImageButton m_butRefresh;
	private CheckBox m_chkVerProntos;
	ListView m_listview;
	ListView m_listviewResumo;
	private PedidosAdapter m_adapter;
	private PedidosResumoAdapter m_adapterResumo;
	ArrayList<Pedido> m_tabela;
	ArrayList<PedidoResumo> m_tabelaResumo;
	
	/**
	 * Both intervals are in milliseconds and are spent 1000 at a time by mHandler, one step per
	 * Timer tick.
	 */
	private int refreshLista=15000; 
	private int refreshTimeViews=10000;

	/**
	 * Countdowns for the next automatic fetch and the next elapsed-time redraw; a negative value
	 * means the action is due on the current tick. Setting contaRefreshLista back to refreshLista,
	 * as the user actions do, postpones the next automatic fetch by the whole interval.
	 */
	private int contaRefreshLista;
	private int contaRefreshTimeViews;
	private final static int DISPLAY_DATA = 1;
	/**
	 * Set by onPause and onDestroy; while it is true LoadPedidos starts neither a timer nor a
	 * summary, so a load that ends after the screen has left does not restart ticking.
	 */
	private boolean stopTimer = false;

	/**
	 * Only touched on the main thread, and null until the first successful load.
	 */
	Timer timer;

	/**
	 * Elapsed-time labels registered by PedidosAdapter.getView; each LoadPedidos replaces the list
	 * and mHandler rewrites the labels on its ticks.
	 */
	ArrayList<PedidoView>lstViewPedido;
	ArrayList<PedidoResumo> lstViewResumo;

	/**
	 * The fetch that onPause stopped is restarted here, and with it the timer, also when the
	 * screen was paused without being stopped.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (!stopTimer) return;
		stopTimer = false;
		new GetPedidosCozinha().execute();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		stopTimer = true;

		if (timer != null) {
			timer.cancel();
			timer.purge();
		}		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopTimer = true;
		if (timer != null) {
			timer.cancel();
			timer.purge();
		}		
	}

	@Override
	public void onBackPressed() {
		// The caller receives -3 as the result code when this screen is left with back.
		setResult(-3);
		super.onBackPressed();
	}

	public static Intent getBaseIntent(Context c){
		Intent inte = new Intent(c, Act_PainelPedidos.class);
		return inte;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When MainMod.SetActivityOrientation returns true, onCreate ends here with no layout, no
		// listeners and no first fetch.
		if (MainMod.SetActivityOrientation(Act_PainelPedidos.this)) return;   
		
		mctx = this;
		
		stopTimer = false;

		contaRefreshLista = refreshLista;
		// -1 makes the first tick redraw elapsed times at once, while contaRefreshLista starting
		// full delays the first automatic fetch.
		contaRefreshTimeViews = -1;

		setContentView(R.layout.act_painelpedidos);

		Window window = getWindow();
		View dv = window.getDecorView();
		dv.setBackgroundColor(Color.BLACK);  

		m_pgbar = (ProgressBar) findViewById(R.id.act_painelpedidos_pgbar);
		m_listview = (ListView) findViewById(R.id.act_painelpedidos_lvwPedidos);
		m_listviewResumo = (ListView) findViewById(R.id.act_painelpedidos_lvwResumo);

		m_butRefresh = (ImageButton) findViewById(R.id.act_painelpedidos_butRefresh);
		m_butRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The countdown is reset so an automatic fetch does not follow right after this
				// manual one.
				contaRefreshLista = refreshLista;
				new GetPedidosCozinha().execute();
			}
		});

		m_chkVerProntos = (CheckBox) findViewById(R.id.act_painelpedidos_chkVerProntos);
		m_chkVerProntos.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Toggling the checkbox refetches because LoadPedidos and LoadPedidosResumo read
				// its state in onPreExecute to choose which lines to include.
				contaRefreshLista = refreshLista;
				new GetPedidosCozinha().execute();
			}
		});


		ctw = (CT_WindowTop)findViewById(R.id.ctWindowTop);
		ctw.initBase(
				Funcoes.bitmap_drawableToBitmap(mctx,R.drawable.verbapad_48_ant),
				"VerbaPad",
				"Painel de Pedidos",
				Funcoes.bitmap_drawableToBitmap(mctx,R.drawable.appbar_cog_48), 
				R.menu.mnu_selutil, true, false);
		
		ctw.setOnMenuClickListener(new CT_WindowTop.onMenuClickListener() {
			@Override
			public void onMenuClick(int menuItemId) {
					if(menuItemId==R.id.mnuConfig) {
						Intent inte = Act_Config.getBaseIntent(mctx);
						// Request code 2 is the one onActivityResult checks before reloading the
						// configuration.
						startActivityForResult(inte, 2);
					}
				}
		});
		
		new GetPedidosCozinha().execute();
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode==2) {
			if (resultCode==RESULT_OK) {
				DB_Config DBcfg = new DB_Config(mctx, "VerbaPadConfig.db");
				try {
					DBcfg.open();
					// Only the first row of Configura is read; a new ZonaPedidos takes effect on
					// the next GetPedidosCozinha.
					Cursor c = DBcfg.Database().rawQuery("Select * from Configura",null);
					if (c.moveToNext()) {
						MainMod.Config_PainelPedidos = c.getInt(c.getColumnIndex("PainelPedidos"));
						MainMod.Config_ZonaPedidos	 = c.getString(c.getColumnIndex("ZonaPedidos"));
					}
					
					c.close();
					DBcfg.close();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// A PainelPedidos value of 0 stops the timer and closes the panel; if reading the
				// database threw, the failure was only printed and whatever MainMod already held
				// is tested here.
				if (MainMod.Config_PainelPedidos==0) {
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}		
					
					finish();
				}
			}
		} 
	}

	///////////////////////////////////////////////////
	//DataBinding
	public class PedidosAdapter extends BaseAdapter {
		/**
		 * Binds each Pedido to a row with a header and one inflated line per product, and
		 * registers the elapsed-time label of each pending line in lstViewPedido.
		 */
		private ArrayList<Pedido> elements;
		private Context c;

		public PedidosAdapter(Context c,ArrayList<Pedido> elements){
			this.elements = elements;
			this.c= c;
		}
		public int getCount() 
		{
			return elements.size();
		}
		public Object getItem(int pos) {
			return elements.get(pos);
		}

		public long getItemId(int pos) {
			return pos;
		}

		public void Remove(int pos){
			notifyDataSetChanged();
		}

		public View getView(final int pos, View inView, ViewGroup parent) {
			View v = inView;

			// a recycled row is emptied and a fresh one is always inflated
			if (v != null) {
				((LinearLayout) v).removeAllViews();
				v = null;
			}
			
			if (v == null) 
			{
				LayoutInflater inflater = (LayoutInflater)Act_PainelPedidos.this.mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.act_painelpedidos_row, null);
				v.setId(pos); 
			}  

			try {
				
				Pedido p = elements.get(pos);				
				
				LinearLayout loProdutos = (LinearLayout) v.findViewById(R.id.act_painelpedidos_row_lo_produtos);
				
				TextView txt = (TextView) v.findViewById(R.id.act_painelpedidos_row_lblCapPedido);
				// The header name falls back from CliDescOutra to CliDesc to Cliente, each used
				// only when the previous one is empty.
				String strNomeCli = p.CliDescOutra;
				if (strNomeCli.length()==0) strNomeCli = p.CliDesc;
				if (strNomeCli.length()==0) strNomeCli = p.Cliente;
				txt.setText("Pedido: " + p.NumPedido + " (" + p.UtilDesc + ") / " + strNomeCli);
				
				txt.setTag(p);
				// Long-pressing the header opens the whole-order dialog; returning false leaves
				// the event unconsumed.
				txt.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						PedidoPronto(view);						
						return false;
					}
				});
				
				for (int i=0;i<p.Produtos.size();i++) {
						String strIds="";
						// A product line's view id comes from the row position and the line index
						// passed through Funcoes.string_Zerar, joined, parsed as a long and
						// narrowed to int; it is looked up first so an existing line is reused
						// instead of inflated again.
						strIds+=Funcoes.string_Zerar(String.valueOf(pos), 10);
						strIds+=Funcoes.string_Zerar(String.valueOf(i), 10);
						int blnNewControl=0;
						int ids = (int) Long.parseLong(strIds);
						RelativeLayout lo = (RelativeLayout) loProdutos.findViewById(ids);
						if (lo==null) {
							blnNewControl=1;
							LayoutInflater inflater2 = (LayoutInflater)Act_PainelPedidos.this.mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							lo = (RelativeLayout) inflater2.inflate(R.layout.act_painelpedidos_row_produtos, null);
							lo.setId(ids);
							loProdutos.addView(lo);
						}
						
						ProdutoPedido pp = p.Produtos.get(i);
						
						final ImageView imgChk=(ImageView) lo.findViewById(R.id.act_painelpedidos_row_produtos_chkimg);
						imgChk.setTag(pp);
						// Tapping the check image or the description toggles the same line, since
						// both carry the ProdutoPedido as their tag.
						imgChk.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {	
								MarcaDesmarca(v,imgChk);
							}
						});
						
						if (pp.checked) {
							imgChk.setImageResource(R.drawable.checkbox_48);
						} else {
							imgChk.setImageResource(R.drawable.checkbox_unchecked_48);
						}
																			
						final TextView txtQtd = (TextView) lo.findViewById(R.id.act_painelpedidos_row_produtos_txtQuantidade);
						txtQtd.setText(MainMod.fmtQuantidade(pp.Quantidade) + "x");
						
						final TextView txtDesc = (TextView) lo.findViewById(R.id.act_painelpedidos_row_produtos_txtProduto);
						txtDesc.setTag(pp);
						txtDesc.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {								
								MarcaDesmarca(v,imgChk);
							}
						});
						txtDesc.setText(pp.Descricao);
						
						TextView txtObsLinha = (TextView) lo.findViewById(R.id.act_painelpedidos_row_produtos_txtObsLinha);
						txtObsLinha.setText(pp.ObsLinha);
						
						final TextView txtDateHoraPedido = (TextView) lo.findViewById(R.id.act_painelpedidos_row_produtos_txtDataHoraPedido);
						
						if (pp.ObsLinha.length()==0) {
							txtObsLinha.setVisibility(View.GONE);
						} else {
							txtObsLinha.setVisibility(View.VISIBLE);
						}
						
						// Lines whose Anulacao is S are painted red in all their views and are
						// never given an elapsed-time label.
						if (pp.Anulacao.equals("S")) {
							imgChk.setBackgroundColor(Color.RED);
							txtQtd.setBackgroundColor(Color.RED);
							txtDesc.setBackgroundColor(Color.RED);
							txtDateHoraPedido.setBackgroundColor(Color.RED);
							txtObsLinha.setBackgroundColor(Color.RED);
						}
						
						// Only lines inflated in this call that are neither checked nor cancelled
						// are registered, so the timer counts time for open lines alone.
						if (blnNewControl==1) {
							if ((!pp.checked) && (!pp.Anulacao.equals("S"))) {
								PedidoView vp = new PedidoView();
								vp.v = txtDateHoraPedido;
								vp.datasys = pp.DataSys;
								vp.checked = pp.checked;
								vp.key = strIds;
								lstViewPedido.add(vp);
							}
						}

				}
				
			} catch (Exception e) {
				// Any failure while binding, such as a null text field, is printed and the row is
				// returned with the parts bound so far.
				e.printStackTrace();
				
			}
			
			return v;
		}  
	}

	public class PedidosResumoAdapter extends BaseAdapter {
		/**
		 * Shows one row per product from m_tabelaResumo with its summed quantity; unlike
		 * PedidosAdapter it reuses recycled rows.
		 */
		private ArrayList<PedidoResumo> elements;
		private Context c;
		
		public PedidosResumoAdapter(Context c,ArrayList<PedidoResumo> elements){
			this.elements = elements;
			this.c= c;
		}
		public int getCount() 
		{
			return elements.size();
		}
		public Object getItem(int pos) {
			return elements.get(pos);
		}		
		public long getItemId(int pos) {
			return pos;
		}
					
		public void Remove(int pos){
			notifyDataSetChanged();
		}
		
		public View getView(final int pos, View inView, ViewGroup parent) {
			PedidoResumo r = elements.get(pos);
			
			View v = inView;
			if (v == null) 
			{
				LayoutInflater inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.act_painelpedidos_resumo_row, null);
			} 
											
			TextView txtQtd = (TextView) v.findViewById(R.id.act_painelpedidos_resumo_row_quantidade);
			txtQtd.setText(MainMod.fmtQuantidade(r.quantidade) + "x");
						
			TextView txtDesc = (TextView) v.findViewById(R.id.act_painelpedidos_resumo_row_produto);
			txtDesc.setText(r.descricao);
									
			return v;
		}  
	}

	private class GetPedidosCozinha extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Copied from the connection in the background so onPostExecute can show the server
		 * message in the alert.
		 */
		private String lastError = "";
		@Override
		protected Boolean doInBackground(Void... arg0) {
			ServiceConnect conn = new ServiceConnect(mctx,MainMod.WS_ServerAddress);
			boolean blnRet = conn.GetPedidosCozinha(MainMod.Config_ZonaPedidos,false,"");
			lastError = conn.lastErrorMsg;
			return blnRet;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			m_pgbar.setVisibility(View.INVISIBLE);
	
			// Only a successful server call leads to LoadPedidos; after a failure the list keeps
			// its previous data.
			if (result){
				new LoadPedidos().execute();
			} else {
				try {
					VibraSounds.Play_Fail(mctx);
					Alert a = new Alert(mctx);
					a.ShowInfoAlert("ERRO", "Ocorreu um erro ao tentar aceder a informação no servidor!\n" + lastError, "OK");
				} catch (Exception e) {
						e.printStackTrace();
				}
			}
			
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			m_pgbar.setVisibility(View.VISIBLE);
			
			// Stops the ticks while a fetch runs so no tick can start a second fetch. A cancelled
			// Timer cannot be reused, so LoadPedidos creates a new one. If the fetch fails, no
			// timer is made and automatic refresh stays stopped until the refresh button, the
			// checkbox or onResume after a pause starts another fetch.
			if (timer != null) {
				timer.cancel();
				timer.purge();
			}
		}

	}

	public class LoadPedidosResumo extends AsyncTask<Void, Void, Void> {
		/**
		 * Captured on the main thread before doInBackground, so the background work never reads
		 * the CheckBox.
		 */
		private boolean blnVerProntos= false;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			blnVerProntos = m_chkVerProntos.isChecked();			
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Lines are totalled per Produto code with a linear search, keeping the first
			// Descricao seen. Example: order 10 with 2 of product A and order 11 with 1 of A give
			// one row shown as 3x. With the checkbox off, lines already checked are left out;
			// lines with Anulacao S are always left out.
			m_tabelaResumo = new ArrayList<PedidoResumo>();
			for (int i=0;i<m_tabela.size();i++) {
				Pedido p = m_tabela.get(i);
				for (int j=0;j<p.Produtos.size();j++) {
					ProdutoPedido pp = p.Produtos.get(j);
					if ((blnVerProntos) || (!pp.checked)) {
						if (!pp.Anulacao.equals("S")) {
							int found=-1;
							for (int k=0;k<m_tabelaResumo.size();k++) {
								PedidoResumo r = m_tabelaResumo.get(k);
								if (r.produto.equals(pp.Produto)) {
									found = k;
									break;
								}
							}
							if (found==-1) {
								PedidoResumo r = new PedidoResumo();
								r.produto = pp.Produto;
								r.descricao = pp.Descricao;
								r.quantidade = pp.Quantidade; 
								m_tabelaResumo.add(r);
							} else {
								PedidoResumo r = m_tabelaResumo.get(found);
								r.quantidade+= pp.Quantidade;
							}
						}						
					}
				}
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The new adapter is set on the main thread once the whole summary is built.
			m_adapterResumo = new PedidosResumoAdapter(mctx, m_tabelaResumo);
			m_listviewResumo.setAdapter(m_adapterResumo);
		}
	
	}
	
	public class LoadPedidos extends AsyncTask<Void, Void, Void> {
		private boolean blnVerProntos= false;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			blnVerProntos = m_chkVerProntos.isChecked();			
		}

		@Override
		protected Void doInBackground(Void... params) {

			// New lists are assigned to the fields while the current adapter keeps its reference
			// to the old list, so the shown rows stay intact until onPostExecute swaps the
			// adapter.
			m_tabela = new ArrayList<Pedido>();
			lstViewPedido = new ArrayList<PedidoView>();
			
			DB_Transf DBt = new DB_Transf(mctx, MainMod.DB_TransfTabName);
			DBt.open();

			String sql2="";
			// With the checkbox on, every row whose Entregue is not S is read, NULL counting as
			// empty; otherwise Disponivel must also be N or empty, and a NULL Disponivel fails
			// both comparisons and is left out.
			if (blnVerProntos) {
					sql2 = "Select HistoricoCopa.* ";
					sql2+= " from HistoricoCopa ";
					sql2+= " Where "; 
					sql2+= " ifnull(HistoricoCopa.Entregue,'')<>'S' ";
					sql2+= " Order By HistoricoCopa.Cliente,HistoricoCopa.NumeroPedido ";			
			} else {
					sql2 = "Select HistoricoCopa.* ";
					sql2+= " from HistoricoCopa ";
					sql2+= " Where (HistoricoCopa.Disponivel='N' or HistoricoCopa.Disponivel='') ";
					sql2+= " and ifnull(HistoricoCopa.Entregue,'')<>'S' ";
					sql2+= " Order By HistoricoCopa.Cliente,HistoricoCopa.NumeroPedido ";
			}
			
			Cursor c = DBt.Database().rawQuery(sql2,null);
			if (c!=null) {
				if (c.getCount()>0){
					// The first row seeds the first Pedido, so in the loop it matches strCli and
					// strNumPed and only adds its product line. Example: rows (C1,10), (C1,10),
					// (C1,11) give order 10 with two lines and order 11 with one.
					c.moveToFirst();
					
					String strNumPed = c.getString(c.getColumnIndex("NumeroPedido"));
					String strCli = c.getString(c.getColumnIndex("Cliente"));
					ArrayList<ProdutoPedido> prod = new ArrayList<ProdutoPedido>();
					Pedido p = new Pedido();
					p.NumPedido = strNumPed;
					p.Cliente = strCli;
					p.CliDesc = c.getString(c.getColumnIndex("CliDesc"));
					p.CliDescOutra = c.getString(c.getColumnIndex("CliDescOutra"));
					p.DataPedido = c.getString(c.getColumnIndex("DataPedido"));
					p.HoraPedido = c.getString(c.getColumnIndex("HoraPedido"));
					p.Utilizador = c.getString(c.getColumnIndex("Utilizador"));
					p.UtilDesc = c.getString(c.getColumnIndex("UtilDesc"));
					
					do {
					
						// The query orders by Cliente then NumeroPedido, so the lines of one order
						// come one after another. When the Cliente or the NumeroPedido changes, the
						// previous order is closed and a new one is started from the current row.
						if (!strCli.equals(c.getString(c.getColumnIndex("Cliente"))) 
													|| !strNumPed.equals(c.getString(c.getColumnIndex("NumeroPedido")))) {
							
							p.Produtos = prod;
							m_tabela.add(p);
							
							strNumPed = c.getString(c.getColumnIndex("NumeroPedido"));
				        	strCli = c.getString(c.getColumnIndex("Cliente"));						
							prod = new ArrayList<ProdutoPedido>();
							p = new Pedido();
							p.NumPedido = strNumPed;
							p.Cliente = strCli;
							p.CliDesc = c.getString(c.getColumnIndex("CliDesc"));
							p.CliDescOutra = c.getString(c.getColumnIndex("CliDescOutra"));
							p.DataPedido = c.getString(c.getColumnIndex("DataPedido"));
							p.HoraPedido = c.getString(c.getColumnIndex("HoraPedido"));
							p.Utilizador = c.getString(c.getColumnIndex("Utilizador"));
							p.UtilDesc = c.getString(c.getColumnIndex("UtilDesc"));												
						}
				    	
				    	ProdutoPedido pp = new ProdutoPedido();
						pp.Produto = c.getString(c.getColumnIndex("Produto"));
						pp.Descricao = c.getString(c.getColumnIndex("Descricao"));
						pp.IdentificaMovPro = c.getString(c.getColumnIndex("IdentificaMovPro"));
						pp.ObsLinha = c.getString(c.getColumnIndex("ObsLinha"));
						pp.Quantidade = c.getDouble(c.getColumnIndex("Quantidade"));
						// A line counts as checked only when Disponivel is exactly S.
						pp.checked = c.getString(c.getColumnIndex("Disponivel")).equals("S");
						pp.Anulacao = c.getString(c.getColumnIndex("Anulacao"));
						pp.NumRegistoHC = c.getInt(c.getColumnIndex("NumRegistoHC"));
						pp.DataSys = Funcoes.gregoriancalendar_getDateFromDateTime(c.getString(c.getColumnIndex("DataSys")),"yyyy-MM-dd HH:mm:ss");
						
						prod.add(pp);
						
					} while (c.moveToNext());
					
					// The last order is added after the loop, since no later row closes it.
					p.Produtos = prod;
					m_tabela.add(p);
		
				}
				
				c.close();
			}
			
			DBt.close();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			m_adapter = new PedidosAdapter(mctx, m_tabela);
			m_listview.setAdapter(m_adapter);

			if (!stopTimer) {
				if (timer != null) timer.cancel();
				timer = new Timer();
				// The first tick runs at once, then one every 1000 ms.
				timer.schedule(new UpdatePainelTT(), 0, 1000);

				new LoadPedidosResumo().execute();
			}			
			
		}

	}

	private class UpdatePainelTT extends TimerTask{
		public void run(){
			// The TimerTask runs on the Timer's own thread; posting to mHandler moves label
			// updates and fetches to the thread that built the handler, the main thread on which
			// the activity was created.
			mHandler.sendEmptyMessageDelayed(DISPLAY_DATA, 0);
		}
	}

	/**
	 * Returns whole hours and minutes as HH:MM, dropping seconds. Example: 3725 gives hours 1 and
	 * minutes (3725-3600)/60 = 2, so 01:02; hours of 100 or more print with three digits.
	 */
	public String formatSeconds (int totalSecs)
	{
	   int hours = totalSecs / (60 * 60);
	   int minutes = (totalSecs - ((hours) * (60 * 60))) / 60;

       String formattedTime = "";
	   if (hours < 10)
		   formattedTime = "0" + hours + ":";
	   else
		   formattedTime = hours + ":";

	   if (minutes < 10)
		   formattedTime += "0" + minutes;
	   else
		   formattedTime += minutes;

	   return formattedTime;
	}
	
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg){
			int what = msg.what;

			if (what == DISPLAY_DATA)
			{
				// After a redraw the countdown is set to 10000 and then lowered by 1000 each tick,
				// so it is negative again on the eleventh tick: labels are redrawn about every 11
				// seconds.
				if (contaRefreshTimeViews<0) {	
					if (lstViewPedido!=null) {
						for (int i=0;i<lstViewPedido.size();i++) {
						try {
							TextView txt = (TextView)lstViewPedido.get(i).v;
							if (!lstViewPedido.get(i).checked) {
								if (txt!=null) {
									GregorianCalendar hoje = new GregorianCalendar();
									GregorianCalendar g = lstViewPedido.get(i).datasys;
									if (g!=null) {
										// Elapsed time is the current time minus DataSys, in whole
										// seconds.
										int intSegundos =  (int) ((hoje.getTimeInMillis()-g.getTimeInMillis())/1000);
										String strAuxTime = formatSeconds(intSegundos);
										txt.setText(strAuxTime);
									}
								}
							} else {
								txt.setText("");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						}
					}

					contaRefreshTimeViews = refreshTimeViews;
				}

				// From 15000 the countdown first goes negative on the sixteenth tick, so an
				// automatic fetch comes about 16 seconds after the countdown was reset; that
				// fetch's onPreExecute then cancels this timer.
				if (contaRefreshLista<0) {
					contaRefreshLista = refreshLista;
					new GetPedidosCozinha().execute();
				}
				
				// Both are lowered after the checks, so a value reset on this tick is already one
				// step lower at the next.
				contaRefreshLista-=1000;
				contaRefreshTimeViews-=1000;
			}
		}
	};

	/**
	 * Asks whether to mark the whole order ready or not ready, based on getDisponivelfromPedido,
	 * and carries the target state in pz.sTag through the dialog's tag.
	 */
	private void PedidoPronto(View v) {
		Pedido pz = (Pedido) v.getTag();
		String strAux = getDisponivelfromPedido(pz);
		
		if (strAux.equals("N")) {
			pz.sTag = "S";
		} else {
			pz.sTag = "N";
		}
				
		Alert a = new Alert(mctx, pz);
		a.setOnRetAlertListenerWithTag(new Alert.RetAlertListenerWithTag() {
			@Override
			public void RetAlertWithTag(Context ctx, int buttonClicked,
					String strEdit1, String strEdit2, String strEdit3, Object tag) {
				if (tag!=null) {
					// On button 1 every line takes the target state locally before the server call
					// answers, then the list is redrawn and the summary rebuilt.
					if (buttonClicked==1) {
						Pedido p = (Pedido) tag;
						contaRefreshLista = refreshLista;
	
						for (int i=0;i<p.Produtos.size();i++) {
							ProdutoPedido p2 = p.Produtos.get(i);
							p2.checked = (p.sTag).equals("S");
						}
						
						// A null line, the order number and date and a nrhistcopa of 0 address the
						// whole order, whereas MarcaDesmarca sends empty order fields with a
						// single NumRegistoHC.
						new PedidosCozinhaPronto(p,null,p.NumPedido,p.DataPedido,p.sTag,0).execute();
						m_adapter.notifyDataSetChanged();
						
						new LoadPedidosResumo().execute();
					}
				}
			}
		});
		
		// For an order with no lines getDisponivelfromPedido returns an empty string and no dialog
		// is shown.
		if (strAux.equals("N")) {
			a.Show2ButtonAlert("Pedido nº" + pz.NumPedido, "Confirma o pedido nº" + pz.NumPedido + " de " + pz.DataPedido + " como Pronto?", "Sim", "Não").show();
		} else if (strAux.equals("S")) {
			a.Show2ButtonAlert("Pedido nº" + pz.NumPedido, "Confirma o pedido nº" + pz.NumPedido + " de " + pz.DataPedido + " como não Pronto?", "Sim", "Não").show();
		}
	}

	/**
	 * Returns S only when every line is checked, N when at least one is unchecked, and an empty
	 * string for an order with no lines. Example: two checked and one unchecked give N.
	 */
	private String getDisponivelfromPedido(Pedido p) {
		int intMarcados=0;
		int intDesmarcados=0;
		for (int i=0;i<p.Produtos.size();i++) {
			if (p.Produtos.get(i).checked) {
				intMarcados++;
			} else {
				intDesmarcados++;
			}
		}
				
		String strAux="";
		if ((intMarcados==0) && (intDesmarcados>0)) strAux="N";
		if ((intMarcados>0) && (intDesmarcados==0)) strAux="S";
		if ((intMarcados>0) && (intDesmarcados>0)) strAux="N";
		
		return strAux;
	}

	
	private void MarcaDesmarca(View v, ImageView imgChk) {
		
		// MainMod.CheckUncheck runs first; the checked flag read after it is what is sent as S or
		// N.
		MainMod.CheckUncheck(v, imgChk);
		
		contaRefreshLista = refreshLista;
		ProdutoPedido p = (ProdutoPedido) v.getTag();
		
		String strChecked = "N";
		if (p.checked) strChecked="S";
		
		new PedidosCozinhaPronto(null,p,"","",strChecked,p.NumRegistoHC).execute();
		
	}
	
	/**
	 * Sends one ready-state change to the server for the configured zone. On success the summary
	 * is rebuilt; on failure the fail sound plays and closing the alert starts a full refetch,
	 * which replaces the local marks with the server's data.
	 */
	private class PedidosCozinhaPronto extends AsyncTask<Void, Void, Boolean>{
		private Pedido m_ped;
		private ProdutoPedido m_pped;
		private String m_disponivel;
		private String m_numeropedido;
		private String m_datapedido;
		private String lastError = "";
		private int m_nrhistcopa;
		
		public PedidosCozinhaPronto(Pedido p,ProdutoPedido pp,String numeropedido,String datapedido,String disponivel,int nrhistcopa) {
			m_ped = p;
			m_pped = pp;
			m_disponivel = disponivel;
			m_numeropedido = numeropedido;
			m_datapedido = datapedido;
			m_nrhistcopa = nrhistcopa;
		}
		@Override
		protected Boolean doInBackground(Void... arg0) {
			ServiceConnect conn = new ServiceConnect(mctx,MainMod.WS_ServerAddress);
			
			boolean blnRet= conn.PedidosCozinhaPronto(m_numeropedido,m_datapedido,m_disponivel,m_nrhistcopa,MainMod.Config_ZonaPedidos);
			lastError = conn.lastErrorMsg;
			return blnRet;
		}
        
        @Override
        protected void onPreExecute() {
                super.onPreExecute();

        }

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			if (result) {
				new LoadPedidosResumo().execute();
			} else {
				VibraSounds.Play_Fail(mctx);
				Alert a = new Alert(mctx);
				a.setOnRetAlertListener(new Alert.RetAlertListener() {
					public void RetAlert(Context ctx, int buttonClicked,
							String strEdit1, String strEdit2, String strEdit3) {
						
						new GetPedidosCozinha().execute();
						
					}
				});
				a.ShowInfoAlert("ERRO", "Ocorreu um erro ao tentar aceder a informação no servidor!\n" + lastError, "OK");
			}
		}
	}


}
