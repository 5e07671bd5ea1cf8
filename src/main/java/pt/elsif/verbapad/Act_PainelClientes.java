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
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

public class Act_PainelClientes extends Activity
{
	/**
	 * The activity itself, kept so the background tasks and adapters can open databases, inflate
	 * rows and show alerts.
	 */
	private Context mctx;
	private ProgressBar m_pgbar;
	GridView m_listview_pendentes;
	GridView m_listview_prontos;
	ArrayList<PedidoView> lstViewPedido;
	private PedidosPendentesAdapter m_adapter_pendentes;
	/**
	 * Rows for the pending grid. Each LoadPedidos_Pendentes run replaces the list object instead
	 * of clearing it, and a new adapter takes the new list.
	 */
	ArrayList<Pedido> m_tabela_pendentes;
	private PedidosProntosAdapter m_adapter_prontos;
	ArrayList<Pedido> m_tabela_prontos ;
	/**
	 * Every place that creates or stops the timer cancels and purges the old one first, so at most
	 * one timer is live.
	 */
	Timer timer;
	private CT_WindowTop ctw;
	
    /**
     * True while paused or destroyed. onPostExecute of the fetch checks it before creating a
     * timer, and onResume uses it to tell a return from pause apart from the first resume after
     * onCreate.
     */
    private boolean stopTimer 	= false;

	
	/**
	 * Refresh interval in milliseconds, counted down by 1000 on each one-second tick.
	 */
	private int refreshLista 		= 15000;
	/**
	 * Countdown to the next timer-driven fetch. It is reset to refreshLista only in onCreate and
	 * when it triggers, not by fetches started elsewhere.
	 */
	private int contaRefreshLista;
	
	
    
    private static final int DISPLAY_DATA = 1;
    /**
     * Created on the main thread, so messages sent from the Timer thread run here, where starting
     * an AsyncTask and touching views is allowed.
     */
    private Handler mHandler = new Handler() 
    {
        @Override
        public void handleMessage(Message msg) 
        {
	    	if(msg.what==DISPLAY_DATA)
	    	{
	    		
    			// Example: after a trigger the count ends at 14000; the new timer's ticks at 0 to
    			// 15 s see 14000 down to -1000, so the next fetch starts about 15 s after the
    			// previous one finished.
    			if(contaRefreshLista<0)	// a cada refreshLista milissegundos
    			{
    				contaRefreshLista = refreshLista;
		    		
    				// This fetch's onPreExecute cancels the current timer, and a successful result
    				// starts a new one.
    				new GetPedidosClientes().execute();
    			}
    			contaRefreshLista -= 1000;
	    		
	    	}
        }       
    };
    
    /**
     * Runs on the Timer's own thread and does no work there; it only posts DISPLAY_DATA to
     * mHandler.
     */
    private class UpdatePainelTT extends TimerTask
    {
		@Override
	    public void run() 
	    {
	    	mHandler.sendEmptyMessageDelayed(DISPLAY_DATA,0);
	    }
    }
	
	
    @Override
    protected void onResume() {
        super.onResume();
        
        // The first onResume after onCreate returns here, because onCreate already started a fetch
        // and stopTimer is still false.
        if(!stopTimer) return;
        stopTimer = false;
        // Runs after every onPause, stopped or not; the fetch's onPostExecute restarts the timer.
        new GetPedidosClientes().execute();
    }
    
    @Override
    protected void onPause()
    {
    	super.onPause();
    	
        // Stops the refresh while the activity is paused. onResume turns it back on with a
        // fresh fetch, which restarts the timer.
        stopTimer = true;
        if(timer!=null) { timer.cancel(); timer.purge(); ; }
    	
    }
    
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	
        // Set before cancelling, so a fetch still running when the activity is destroyed does not
        // create a new timer in its onPostExecute.
        stopTimer = true;
        if(timer!=null) { timer.cancel(); timer.purge(); ; }
    	
    }
    
	@Override
	public void onBackPressed()
	{
        // The caller gets result code -3 when the user leaves with Back.
        setResult(-3); 
		
		super.onBackPressed();
	}
    
    
    
	/**
	 * Plain explicit intent for opening this activity from fromContext, with no extras.
	 */
	public static Intent getBaseIntent(Context fromContext) 
	{
		Intent intent = new Intent(fromContext, Act_PainelClientes.class);
		return intent;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);

	    // When this returns true, onCreate stops before the layout, header and first fetch are set
	    // up.
	    if(MainMod.SetActivityOrientation(this))
	    {
			return;
	    }
	    
	    stopTimer 				= false;
	    
	    mctx = this;
	    
	    // With the count starting full, the first timer-driven fetch comes on the 17th tick: the
	    // check sees 15000 down to 0, then -1000.
	    contaRefreshLista 		= refreshLista;
	    
	    setContentView(R.layout.act_painelclientes);

	    getWindow().getDecorView().setBackgroundColor(Color.BLACK);
	    
	    m_pgbar 			= (ProgressBar)findViewById(R.id.act_painelclientes_pgbar);
	    m_listview_pendentes= (GridView)findViewById(R.id.act_painelclientes_gridclientesPendentes);
	    m_listview_prontos 	= (GridView)findViewById(R.id.act_painelclientes_gridclientesProntos);

	    ctw = ((CT_WindowTop)findViewById(R.id.ctWindowTop));
	    ctw.initBase(Funcoes.bitmap_drawableToBitmap(mctx,R.drawable.verbapad_48_ant),"VerbaPad", "Painel de Pedidos",Funcoes.bitmap_drawableToBitmap(mctx,R.drawable.appbar_cog_48),R.menu.mnu_selutil,true,false);
	    ctw.setOnMenuClickListener(new CT_WindowTop.onMenuClickListener() 
	    {
	    	public void onMenuClick(int opcao) 
	    	{
    	    	// Only the Config entry is handled. Request code 2 is what onActivityResult looks
    	    	// for to reload settings.
    	    	if(opcao==R.id.mnuConfig)
    	    	{
		   	        Intent intent = pt.elsif.verbapad.Act_Config.getBaseIntent(mctx);
					startActivityForResult(intent,2);     		
    	    	}
			}
	    });

	    
	    // First refresh. On success it fills both grids and starts the timer that drives later
	    // refreshes.
	    new GetPedidosClientes().execute();

	}
	
	
// eventos
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);

		
		if(requestCode==2) 
		{
    		// Settings are reloaded only when the config screen returns RESULT_OK; other results
    		// leave MainMod as it was.
    		if(resultCode==Activity.RESULT_OK) 
    		{
				DB_Config dbtmp;
				
				dbtmp = new DB_Config(mctx,"VerbaPadConfig.db");
				try
				{
					dbtmp.open();			
					Cursor rs = dbtmp.Database().rawQuery("Select * from Configura",null);
					// Only the first row of Configura is read. If the table is empty, the MainMod
					// values keep their previous contents.
					if(rs.moveToNext()==true)
					{
						MainMod.Config_PainelPedidos 		= rs.getInt(rs.getColumnIndex("PainelPedidos"));
						MainMod.Config_ZonaPedidos			= rs.getString(rs.getColumnIndex("ZonaPedidos"));
						MainMod.Config_PainelClientes 		= rs.getInt(rs.getColumnIndex("PainelClientes"));
						MainMod.Config_ZonaPedidosClientes	= rs.getString(rs.getColumnIndex("ZonaPedidosClientes"));
						MainMod.Config_TimeoutClientes		= rs.getInt(rs.getColumnIndex("TimeoutClientes"));
						
					}
					rs.close();

					dbtmp.close();
				}
				catch(Exception ex)
				{
					// Errors are only printed. The PainelClientes check below still runs with
					// whatever MainMod holds at that point.
					ex.printStackTrace();
				}

				
				// When PainelClientes is 0, the timer is stopped and the activity finishes.
				if(MainMod.Config_PainelClientes==0)
				{
					if(timer!=null) { timer.cancel(); timer.purge(); ; }
					
					finish();
				}
				
				
    		}
    	}
		
	}
	

	
	/**
	 * Reloads the pending grid from the local transfer database. It is started only after a
	 * successful web-service fetch.
	 */
	public class LoadPedidos_Pendentes extends AsyncTask<Void, Void, Void> 
	{
		@Override
		protected void onPreExecute() 
		{
		    super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... params) 
		{
		    // A new list is assigned before filling. The old adapter keeps the old list until
		    // onPostExecute swaps in an adapter over this one, so the grid never shows a
		    // half-filled list.
		    m_tabela_pendentes= new ArrayList<Pedido>();	    
		    lstViewPedido= new ArrayList<PedidoView>();	    

	        DB_Transf dbtmp = new DB_Transf(mctx,MainMod.DB_TransfTabName);
			dbtmp.open();			


	        String qry = "";
	        Cursor rs;
	            
	        qry = "Select distinct NumeroPedido ";
	        qry =qry+ "  from HistoricoCopa ";  
	        qry =qry+ " Where  ifnull(HistoricoCopa.JaImprimiu,'')='S' ";  
	        
	        qry = qry + " and ifnull(Entregue,'')<>'S' ";
	        
	        qry = qry + " and ifnull(HistoricoCopa.TodoPronto,0)=0  " ;

	        qry =qry+ " Order By HistoricoCopa.NumeroPedido ";
	            
	        rs = dbtmp.Database().rawQuery(qry,null);
	        if(rs != null)
	        {
	    		if(rs.getCount()>0) 
	    		{            	
	    			while(rs.moveToNext())
	                {
	                    Pedido p;
	                    p = new Pedido();
	                    
	                    p.NumPedido  = rs.getString(rs.getColumnIndex("NumeroPedido"));
						
	                    m_tabela_pendentes.add(p);
	                }
	    		}
	            rs.close();
	        }


	        
	        dbtmp.close();

		       
		       return null;
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
		    super.onPostExecute(result);
		   
		    // A new adapter is built on every reload instead of updating the old one.
		    m_adapter_pendentes 		= new PedidosPendentesAdapter(mctx, m_tabela_pendentes);
		    m_listview_pendentes.setAdapter(m_adapter_pendentes);
		    
		}
	}

	
	
	public class LoadPedidos_Prontos extends AsyncTask<Void, Void, Void> 
	{
		@Override
		protected void onPreExecute() 
		{
		    super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... params) 
		{
		    m_tabela_prontos= new ArrayList<Pedido>();	    

	        DB_Transf dbtmp = new DB_Transf(mctx,MainMod.DB_TransfTabName);
			dbtmp.open();			


	        String qry = "";
	        Cursor rs;
            GregorianCalendar agora;
            
	        // DataSys is the latest DataSysDisponivel among rows with the same NumeroPedido and
	        // DataPedido; distinct applies to the three selected columns together.
	        qry = "Select distinct NumeroPedido, Disponivel, (select DataSysDisponivel from historicocopa as hc where hc.numeropedido=historicocopa.numeropedido and hc.datapedido=historicocopa.datapedido order by datasysDisponivel desc limit 1) as DataSys ";
	        qry =qry+ "  from HistoricoCopa ";  
	        qry =qry+ " Where  ifnull(HistoricoCopa.JaImprimiu,'')='S' ";  
	        
	        qry = qry + " and ifnull(Entregue,'')<>'S' ";
	        
	        qry = qry + " and ifnull(HistoricoCopa.TodoPronto,0)=1  " ;

	        qry =qry+ " Order By HistoricoCopa.NumeroPedido Desc ";
	            
	        rs = dbtmp.Database().rawQuery(qry,null);
	        if(rs != null)
	        {
	    		if(rs.getCount()>0) 
	    		{            	
	    			while(rs.moveToNext())
	                {
	                    String NumPedido    = rs.getString(rs.getColumnIndex("NumeroPedido"));
	                    GregorianCalendar dataSys    = Funcoes.gregoriancalendar_getDateFromDateTime(rs.getString(rs.getColumnIndex("DataSys")),"yyyy-MM-dd HH:mm:ss");
	                    
	                    
	                    Pedido p;
	                    p 				= new Pedido();
	                    
	                    p.NumPedido		= NumPedido;
	                    p.DataSys		= dataSys;
	                    
	                    agora = new GregorianCalendar();
	                    
	                    // An order whose DataSys parses to null is never added to the grid.
	                    if(p.DataSys!=null)
	                    {
	                    	int tempoDecorrido	= (int)((agora.getTimeInMillis()-p.DataSys.getTimeInMillis())/1000);
	                    	
	                    	// Elapsed whole minutes use integer division. With
	                    	// Config_TimeoutClientes 5, 299 s gives 4 and the order is kept, while
	                    	// 300 s gives 5 and it is dropped.
	                    	if(MainMod.Config_TimeoutClientes>tempoDecorrido/60)
	                    	{
	                    		m_tabela_prontos.add(p);
	                    	}
	                    	
	                    }
	                    
	                }
	    		}
	            rs.close();
	        }


	        
	        dbtmp.close();

		       
		       return null;
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
		    super.onPostExecute(result);
		   
		    m_adapter_prontos 			= new PedidosProntosAdapter(mctx, m_tabela_prontos);
		    m_listview_prontos.setAdapter(m_adapter_prontos);
		    
		}
	}

	
	
	/**
	 * Grid adapter over the ready list. Each row shows only the order number, in green.
	 */
	public class PedidosProntosAdapter extends BaseAdapter 
	{
	    private Context c;
	    private ArrayList<Pedido> elements;

	    public PedidosProntosAdapter(Context c, ArrayList<Pedido> elements) 
	    {
	        this.elements = elements;
	        this.c = c;
	    }

	    public int getCount() 
	    {
	        return elements.size();
	    }

	    public Object getItem(int pos) 
	    {
	        return elements.get(pos);
	    }

	    public long getItemId(int pos) 
	    {
	        return pos;
	    }

	    public void Remove(int pPosition)
	    {
	    	notifyDataSetChanged();
	    }		
	    
	    public View getView(int pPosition, View pConvertView, ViewGroup pParent)  	    
	    {
	    	// A recycled row is emptied and discarded, so every call inflates a fresh row and
	    	// convertView is never reused.
	    	if (pConvertView != null) 
	    	{
	    		LinearLayout l1 =  (LinearLayout)pConvertView;
	    		
	    		l1.removeAllViews();
	    		
	    		l1 = null;
	    		
	    		pConvertView     = null;
	        }
	        
	    	if(pConvertView==null)
	    	{
		    	LayoutInflater inflater = (LayoutInflater)mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    	pConvertView = inflater.inflate(R.layout.act_painelclientes_row, null);
	    	

		    	// The row's view id is set to its list position.
		    	pConvertView.setId(pPosition);
	    	}
	    	
	    	try
	    	{
	    		TextView lblCapPedido;

             
	    		//registo atual
	    		Pedido p = elements.get(pPosition);
	            
	             lblCapPedido= (TextView)pConvertView.findViewById(R.id.act_painelclientes_row_lblCapPedido);

	             String cli = p.CliDescOutra;
	             if(cli.length()==0) { cli = p.CliDesc; }
	             if(cli.length()==0) { cli = p.Cliente; }

	             lblCapPedido.setText(p.NumPedido);
	             // Green text is the only visual difference from rows in the pending grid.
	             lblCapPedido.setTextColor(Color.GREEN);
	             
	             
	             
	    	}
	    	catch(Exception ex)
	    	{
	    		// Any failure while filling the row is printed, and the row is returned with its
	    		// label unset.
	    		ex.printStackTrace();
	    	}
	    	
	    	return pConvertView;
	        
	    }
	}

	
	
	
	/**
	 * Builds rows the same way as PedidosProntosAdapter, without the green text colour.
	 */
	public class PedidosPendentesAdapter extends BaseAdapter 
	{
	    private Context c;
	    private ArrayList<Pedido> elements;

	    public PedidosPendentesAdapter(Context c, ArrayList<Pedido> elements) 
	    {
	        this.elements = elements;
	        this.c = c;
	    }

	    public int getCount() 
	    {
	        return elements.size();
	    }

	    public Object getItem(int pos) 
	    {
	        return elements.get(pos);
	    }

	    public long getItemId(int pos) 
	    {
	        return pos;
	    }

	    public void Remove(int pPosition)
	    {
	    	notifyDataSetChanged();
	    }		
	    
	    public View getView(int pPosition, View pConvertView, ViewGroup pParent)  	    
	    {
	    	if (pConvertView != null) 
	    	{
	    		LinearLayout l1 =  (LinearLayout)pConvertView;
	    		
	    		l1.removeAllViews();
	    		
	    		l1 = null;
	    		
	    		pConvertView     = null;
	        }
	        
	    	if(pConvertView==null)
	    	{
		    	LayoutInflater inflater = (LayoutInflater)mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    	pConvertView = inflater.inflate(R.layout.act_painelclientes_row, null);
	    	

		    	pConvertView.setId(pPosition);
	    	}
	    	
	    	try
	    	{
	    		TextView lblCapPedido;

             
	    		//registo atual
	    		Pedido p = elements.get(pPosition);
	            
	             lblCapPedido= (TextView)pConvertView.findViewById(R.id.act_painelclientes_row_lblCapPedido);

	             String cli = p.CliDescOutra;
	             if(cli.length()==0) { cli = p.CliDesc; }
	             if(cli.length()==0) { cli = p.Cliente; }

	             lblCapPedido.setText(p.NumPedido);
	             
	             
	             
	    	}
	    	catch(Exception ex)
	    	{
	    		ex.printStackTrace();
	    	}
	    	
	    	return pConvertView;
	        
	    }
	}	
	
	
    /**
     * Asks the web service for the configured client zone's orders. On success it reloads both
     * grids and restarts the refresh timer.
     */
    private class GetPedidosClientes extends AsyncTask<Void, Void, Boolean> 
    {
    	private String lastError = "";
        @Override
        protected Boolean doInBackground(Void... params) 
        {
        	boolean result 		= false;
 			
        	ServiceConnect sc 	= new ServiceConnect(mctx,MainMod.WS_ServerAddress);
        	// The second argument is passed empty. The boolean result alone decides between
        	// reloading and showing the error alert.
        	result				= sc.GetPedidosClientes(MainMod.Config_ZonaPedidosClientes,"");
        	// Kept so onPostExecute can append the service's message to the error alert.
        	lastError    		= sc.lastErrorMsg;
        	return result;
        }

        @Override
        protected void onPostExecute(Boolean result) 
        {
        	
        	// The progress bar is hidden on both success and failure.
        	m_pgbar.setVisibility(View.INVISIBLE);
        	if(result==true)
        	{
        		new LoadPedidos_Pendentes().execute();
        		new LoadPedidos_Prontos().execute();

        		// A new timer starts only after a successful fetch and only while the activity is
        		// not paused or destroyed. On failure no timer is created, so periodic refresh
        		// stops until the next onResume after a pause.
        		if(!stopTimer)
        		{            
                	if(timer!=null) { timer.cancel(); timer.purge(); ; }
                	timer = new Timer();
                    timer.schedule(new UpdatePainelTT(), 0, 1000);                		
        		}
        	}
        	else
        	{
        		// On failure the user hears the fail sound and sees an alert with lastError
        		// appended. Any exception from either is printed and ignored.
        		try 
        		{
					VibraSounds.Play_Fail(mctx);
            		Alert alrt = new Alert(mctx);
        			alrt.ShowInfoAlert("ERRO","Ocorreu um erro ao tentar aceder a informação no servidor!\n"+lastError,"OK");
				} 
        		catch (Exception e) 
        		{
					e.printStackTrace();
				}
        		
        	}
            super.onPostExecute(result);
        }
        
        protected void onPreExecute() 
        {
        	m_pgbar.setVisibility(View.VISIBLE);
        	// Any running timer is stopped, so ticks do not keep counting down while the fetch
        	// runs.
        	if(timer!=null) { timer.cancel(); timer.purge(); ; }
           	super.onPreExecute();
        }
        
    }

    
    
    
}
