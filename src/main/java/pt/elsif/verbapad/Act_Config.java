/*
 * Loads, edits and saves the app's base configuration: server and SQL connection fields, printer
 * model and address, panel and barcode options, orientation and display sizes. onCreate binds the
 * views, sets lists and ranges on the custom selectors, then starts LoadDados. LoadDados reads the
 * first Configura row with NumRegisto > 0 and two printer settings in the background, then fills
 * the views on the UI thread. It also stores that row's number in m_numreg, which SaveDados later
 * uses to choose between update and insert. The top bar button validates and runs SaveDados, which
 * ends the activity with RESULT_OK or RESULT_CANCELED.
 */
package pt.elsif.verbapad;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class Act_Config extends Activity {

	
	private Context mctx;
	private EditText txtServerAddress;
	private EditText txtSQLServer;
	private EditText txtSQLLogin;
	private EditText txtSQLPassword;
	private EditText txtSQLDatabase;
	private CT_Esel eselModeloImpressora;
	private EditText txtPrinter_Addr;
	private EditText txtPOS_FiltroPro;
	private EditText txtPainelZona;
	private EditText txtPainelZonaClientes;
	private CheckBox chkUsaFichasClientes;
	private CheckBox chkPainelPedidos;
	private CheckBox chkPainelClientes;
	private CheckBox chkUsaCodBarrasCli;
	private CheckBox chkUsaCodBarrasPro;
	private CT_Inteiro eintTimeoutClientes;
	private CT_Esel eselUsaImpressora;
	private CT_Esel eselScreenOri;
	private CT_Inteiro eintNumVias;
	private CT_Inteiro eintLvwImageSize;
	private CT_Inteiro eintFtSize;
	private CT_WindowTop wTop;
	/**
	 * Stays -1 when LoadDados found no row or failed. SaveDados then inserts a new Configura row
	 * instead of updating row m_numreg.
	 */
	private int m_numreg = -1;
	private Button butPrintersDialog;
	private ImageButton butQRConfig;
	private LinearLayout relParent;
	
    
	/**
	 * Builds an explicit intent for this screen. By Android rules, the result code set on save
	 * reaches only a caller that starts it for a result.
	 */
	public static Intent getBaseIntent(Context ctx)
	{
		Intent intent = new Intent(ctx,Act_Config.class);
		return intent;
	}
	
    /**
     * Only logs after the default handling; no views are rebound or reloaded here.
     */
    @Override
   	public void onConfigurationChanged(Configuration newConfig) {
   		super.onConfigurationChanged(newConfig);
   		System.out.println("onConfigurationChanged");
   	}
       
    /**
     * The order-panel box enables the order zone field. The client-panel box enables both the
     * client zone field and the timeout. Called after each box click and after loading, so enabled
     * state always follows checked state.
     */
    private void setEnabled_op_paineis()
    {
    	txtPainelZona.setEnabled(chkPainelPedidos.isChecked());
    	txtPainelZonaClientes.setEnabled(chkPainelClientes.isChecked());
    	eintTimeoutClientes.setEnabled(chkPainelClientes.isChecked());
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When SetActivityOrientation returns true, creation stops here: no layout is set and no
		// loading starts.
		if (MainMod.SetActivityOrientation(this)) return;
		mctx = this;
		setContentView(R.layout.act_config);
		MainMod.SetActivityBackground(this);
		wTop = (CT_WindowTop) findViewById(R.id.ctWindowTop);
		txtServerAddress = (EditText) findViewById(R.id.conf_txtServerAddress);
		txtServerAddress.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The field starts without input type; enable editing on first touch
				if (txtServerAddress.getInputType()==InputType.TYPE_NULL)
					txtServerAddress.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				// Returning false lets the touch continue to the EditText's own handling, so focus
				// and cursor still work.
				return false;
			}
		});
		
		
		txtSQLServer = (EditText) findViewById(R.id.conf_txtSQLServer);
		txtSQLLogin = (EditText) findViewById(R.id.conf_txtSQLLogin);
		txtSQLPassword = (EditText) findViewById(R.id.conf_txtSQLPassword);
		txtSQLDatabase = (EditText) findViewById(R.id.conf_txtSQLDatabase);
		txtPOS_FiltroPro = (EditText) findViewById(R.id.conf_txtPOS_FiltroPro);
		txtPainelZona = (EditText) findViewById(R.id.conf_txtPainelZona);
		txtPainelZonaClientes = (EditText) findViewById(R.id.conf_txtPainelZonaClientes);
		chkPainelPedidos = (CheckBox) findViewById(R.id.conf_chkPainelPedidos);
		// The two panel boxes exclude each other: checking one unchecks the other, while
		// unchecking one leaves the other alone.
		chkPainelPedidos.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (chkPainelPedidos.isChecked())
				{
					chkPainelClientes.setChecked(false);
				}
				setEnabled_op_paineis();
			}
		});
		// The listener above reads chkPainelClientes only on a click, which happens after this
		// assignment.
		chkPainelClientes = (CheckBox) findViewById(R.id.conf_chkPainelClientes);
		chkPainelClientes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (chkPainelClientes.isChecked())
				{
					chkPainelPedidos.setChecked(false);
				}
				setEnabled_op_paineis();
			}
		});
		chkUsaCodBarrasCli = (CheckBox) findViewById(R.id.conf_chkUsaCodBarrasCli);
		chkUsaCodBarrasPro = (CheckBox) findViewById(R.id.conf_chkUsaCodBarrasPro);
		eintTimeoutClientes = (CT_Inteiro) findViewById(R.id.conf_eintTimeoutClientes);
		
		eselModeloImpressora = (CT_Esel) findViewById(R.id.conf_eselModeloImpressora);
		eselUsaImpressora     = (CT_Esel) findViewById(R.id.conf_eselUsaImpressora);
		eselScreenOri        = (CT_Esel) findViewById(R.id.conf_eselSceenOri);
		// Entries are "key:label;" pairs. The chosen key (0, 1 or 2) is what SaveDados stores as
		// UsaImpressora.
		eselUsaImpressora.setLista("0:Não;1:Sim (Local);2:Sim (Remota);");
		eintNumVias          = (CT_Inteiro) findViewById(R.id.conf_eintNumVias);
		eintLvwImageSize = (CT_Inteiro) findViewById(R.id.conf_eintLvwImageSize);
		eintFtSize = (CT_Inteiro) findViewById(R.id.conf_eintFtSize);

		// Removes the "2:Documento PDF;" entry from the library's model list and appends the extra
		// list, so the PDF model cannot be picked here.
		eselModeloImpressora
		.setLista(BluetoothPrinter.ListaModeloImpressora.replace("2:Documento PDF;", "")+BluetoothPrinter.ListaModeloImpressora_Adic1);
		txtPrinter_Addr = (EditText) findViewById(R.id.conf_txtBlueAddr);
		
		eselModeloImpressora.setOnSelClickListener(new CT_Esel.OnSelClickListener() {
			
			@Override
			public void onSelClick() {

				// The selected key is parsed as an integer and compared with the library's
				// modSunmiV2 constant. Only that model gets the fixed address below written into
				// the address field.
				if (Integer.valueOf(eselModeloImpressora.getChave())==BluetoothPrinter.modSunmiV2)
				{
					txtPrinter_Addr.setText("00:11:22:33:44:55");
				}
				
			}
		});
		
		butPrintersDialog = (Button) findViewById(R.id.butPrintersDialog);
		chkUsaFichasClientes = (CheckBox) findViewById(R.id.conf_chkUsaFichasClientes);
		
		
		butPrintersDialog.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog receives the current address. The field changes only when it reports
				// bok true, so a cancelled dialog keeps the old address.
				PrintersDialog dlg = new PrintersDialog(mctx, txtPrinter_Addr.getText().toString());
				dlg.setOnPrintersDialogResultListener(new PrintersDialog.OnPrintersDialogResultListener() {
					
					@Override
					public void OnPrintersDialog(Boolean bok, String printer_address) {
						
						if (bok){
							
							txtPrinter_Addr.setText(printer_address);
						}
					}
				});
				dlg.show();
			}
			
		});
			
		
		
		// Orientation keys 1 and 2 are saved as ScreenOri through Funcoes.int_dr.
		eselScreenOri.setLista("1:Vertical;2:Horizontal;");
		// Ranges set here: client timeout 0 to 240, copies 0 to 5, image size 120 to 480, font
		// size 1 to 10.
		eintTimeoutClientes.setMinimo(0);
		eintTimeoutClientes.setMaximo(240);
		
		eintNumVias.setMinimo(0);
		eintNumVias.setMaximo(5);

		eintLvwImageSize.setMinimo(120);
		eintLvwImageSize.setMaximo(480);

		eintFtSize.setMinimo(1);
		eintFtSize.setMaximo(10);

		butQRConfig = (ImageButton) findViewById(R.id.butQRConfig);
		
		butQRConfig.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MainMod.Lanca_Scanner(mctx, "Aponte para o QRCode do Verba");
			}
		});
		

		// The header shows the title and the device ID. Its button, wired below, is the only save
		// trigger in this screen.
		wTop.initBase(Funcoes.bitmap_drawableToBitmap(mctx, R.drawable.appbar_cog_48),
					 "Configurações base",
					 "ID: "+MainMod.Device_ID, 
					 Funcoes.bitmap_drawableToBitmap(mctx, R.drawable.appbar_disk_48),
					 0,
					 false,
					 false);
		wTop.setOnButtonClickListener(new CT_WindowTop.onButtonClickListener() {
			
			@Override
			public void onButtonClick(View v) {
				// Checked only when the order panel is on: the zone must be exactly two
				// characters. For example, "A" or "ABC" plays the fail sound, shows an alert and
				// saves nothing. The client zone is not checked.
				if (chkPainelPedidos.isChecked())
				{
					if (txtPainelZona.getText().toString().length()!=2)
					{
						VibraSounds.Play_Fail(mctx);
						Alert alert = new Alert(mctx);
						alert.ShowInfoAlert("ERRO", "Código da zona não definido!", "OK");
						return;
					}
				}
				new SaveDados().execute();
				
			}
		});
		
		
		
		// The server field takes no input until loading ends. The touch listener or
		// LoadDados.onPostExecute then switches it back to text input.
		txtServerAddress.setInputType(InputType.TYPE_NULL);

		new LoadDados().execute();
	}
	
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
				// Only request code 11 with RESULT_OK and a "barcode" extra is handled; any other
				// result is ignored.
				if (requestCode==11)
				if ((resultCode == RESULT_OK) && (data!=null) && (data.hasExtra("barcode")))
				{
					String barcode = data.getStringExtra("barcode");
					
					QRCodeConfig qrcodeconf = new QRCodeConfig("Verba");
					qrcodeconf.Init(barcode);
					try
					{
						txtServerAddress.setText("http://"+qrcodeconf.getValue("WS_Address")+":"+qrcodeconf.getValue("WS_Port")+"/VerbaPadService");
						txtSQLServer.setText(qrcodeconf.getValue("WS_SQLServer"));
						txtSQLLogin.setText(qrcodeconf.getValue("WS_SQLLogin"));
						txtSQLPassword.setText(qrcodeconf.getValue("WS_SQLPassword"));
						txtSQLDatabase.setText(qrcodeconf.getValue("WS_SQLDB"));
					}
					catch (Exception e)
					{
						// An exception from any getValue stops the remaining assignments. Fields
						// set before the failing key keep their new text.
						Toast.makeText(mctx, "Não foi possível ler o conteúdo do QRCode", Toast.LENGTH_LONG).show();
					}
				}

	}

    
    /**
     * Copies the views into fields on the UI thread, writes them to the Configura table and
     * printer settings in the background, then closes the screen.
     */
    private class SaveDados extends AsyncTask<Void,Void, Boolean>
    {
    	ProgressDialog pg;
    	private String mPrinterModel = "";
    	private String mPrinterAddr = "";
    	private String mServerAddress = "";
    	private String mSQLServer = "";
    	private String mSQLLogin = "";
    	private String mSQLPwd = "";
    	private String mSQLDB = "";
    	private String mUsaImp = "";
    	private int mNumVias = 0;
    	private String mConfFiltroPro = "";
    	private int mScreenOri = 0;
    	private int mLvwImageSize = 120;
    	private int mFtSize = 1;
    	private boolean mUsaFichasClientes;
    	private boolean mPainelPedido;
    	private String mZona = "";
    	private String mZonaClientes = "";
    	private boolean mPainelClientes;
    	private int mTimeoutClientes = 0;
    	private int mUsaCodBarrasCli = 0;
    	private int mUsaCodBarrasPro = 0;
    	
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		// Views are read here because doInBackground runs off the UI thread and must not touch
    		// them.
    		mPrinterModel = eselModeloImpressora.getChave();
    		mPrinterAddr = txtPrinter_Addr.getText().toString();
    		mServerAddress = txtServerAddress.getText().toString(); 
    		mSQLServer     = txtSQLServer.getText().toString();
    		mSQLLogin      = txtSQLLogin.getText().toString();
    		mSQLPwd        = txtSQLPassword.getText().toString();
    		mSQLDB         = txtSQLDatabase.getText().toString();
    		mConfFiltroPro  = txtPOS_FiltroPro.getText().toString();
    		mUsaImp        = eselUsaImpressora.getChave();
    		mNumVias       = eintNumVias.getValor();
    		mScreenOri     = Funcoes.int_dr(eselScreenOri.getChave());
    		mLvwImageSize = eintLvwImageSize.getValor();
    		mFtSize = eintFtSize.getValor();
    		mUsaFichasClientes = chkUsaFichasClientes.isChecked();
    		mPainelPedido = chkPainelPedidos.isChecked();
    		mZona = txtPainelZona.getText().toString();
    		mZonaClientes = txtPainelZonaClientes.getText().toString();
    		mPainelClientes = chkPainelClientes.isChecked();
    		mTimeoutClientes = eintTimeoutClientes.getValor();
    		mUsaCodBarrasCli = Funcoes.int_BoolToInt(chkUsaCodBarrasCli.isChecked());
    		mUsaCodBarrasPro = Funcoes.int_BoolToInt(chkUsaCodBarrasPro.isChecked());
    		
    		pg = new ProgressDialog(mctx);
    		pg.setIndeterminate(true);
    		pg.setTitle("Aguarde por favor...");
    		pg.setMessage("Guardando configurações");
    		// Not cancelable, so the dialog stays up until onPostExecute dismisses it.
    		pg.setCancelable(false);
    		pg.show();
    	}


		@Override
		protected Boolean doInBackground(Void... params) {
			
			boolean bok = false;
			DB_Config db = new DB_Config(mctx, "VerbaPadConfig.db");
			db.open();
			try
			{
				// One ContentValues holds every edited column and serves either the insert or the
				// update.
				ContentValues reg = new ContentValues();
				reg.put("ServerAddress", mServerAddress);
				reg.put("SQLServer", mSQLServer);
				reg.put("SQLLogin", mSQLLogin);
				reg.put("SQLPassword", mSQLPwd);
				reg.put("SQLDatabase", mSQLDB);
				reg.put("POS_FiltroPro", mConfFiltroPro);
	
				reg.put("UsaImpressora", mUsaImp);
				reg.put("NumViasImp", mNumVias);
				reg.put("ScreenOri",mScreenOri);
				reg.put("LvwImageSize", mLvwImageSize);
				reg.put("FtSize", mFtSize);
				reg.put("UsaFichasCliente", Funcoes.int_BoolToInt(mUsaFichasClientes));
				reg.put("PainelPedidos", Funcoes.int_BoolToInt(mPainelPedido));
				reg.put("ZonaPedidos", mZona);
				reg.put("ZonaPedidosClientes", mZonaClientes);
				reg.put("PainelClientes", Funcoes.int_BoolToInt(mPainelClientes));
				reg.put("TimeoutClientes", mTimeoutClientes);
				reg.put("UsaCodBarrasCli", mUsaCodBarrasCli);
				reg.put("UsaCodBarrasPro", mUsaCodBarrasPro);
				
				// Only a new row gets FileName, NomeEmpresa and LastDateImporta. An update leaves
				// those columns as they were. FileName is "Verba" plus the date with "-" removed,
				// the time with ":" removed, and ".db".
				if (m_numreg == -1)
				{
					reg.put("FileName", "Verba" 
										+ Funcoes.string_getCurrentDateAMD().replace("-", "")
										+Funcoes.string_getCurrentTime().replace(":", "")
										+".db");
					reg.put("NomeEmpresa", "");
					reg.put("LastDateImporta", "");
					// The insert's return value is not read. bok reflects only that no exception
					// was thrown.
					db.Database().insert("Configura", null, reg);
				}
				else
					db.Database().update("Configura", reg, "numregisto=?", new String[]{String.valueOf(m_numreg)});
				bok = true;
			}
			catch (SQLiteException e)
			{
				e.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// Runs after either catch, so the database is closed whether or not the write threw.
			db.close();
			
			// Printer address and model go to SaveSettings, not the database. Failures here are
			// swallowed and do not change the returned result.
			try {
				SaveSettings.setStringSetting(mctx, "zprinter", mPrinterAddr);
				SaveSettings.setStringSetting(mctx, "model", mPrinterModel);
			}
			catch (Exception e)
			{}

			return bok;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			pg.dismiss();
			
			// The result depends only on the database write; finish runs in both cases.
			if (result)
				setResult(Activity.RESULT_OK);
			else
				setResult(Activity.RESULT_CANCELED);
			
			finish();
		}
    	
    }
    
    /**
     * Reads the printer settings and the stored configuration in the background, then pushes every
     * value into the views and re-enables the server field.
     */
    private class LoadDados extends AsyncTask<Void,Void, Void>
    {
       	ProgressDialog pg;
       	private String mPrinterModel = "";
       	private String mPrinterAddr = "";
       	private String mServerAddress = "";
       	private String mSQLServer = "";
       	private String mSQLLogin = "";
       	private String mSQLPwd = "";
       	private String mSQLDB = "";
       	private String mConfFiltroPro = "";
       	private String mUsaImp = "";
       	/**
       	 * These defaults reach the views when no row exists or the read throws; 1 matches the
       	 * first orientation key.
       	 */
       	private int mScreenOri = 1;
       	private int mLvwImageSize = 0;
       	private int mFtSize = 1;
       	private int mNumVias = 0;
       	private boolean mUsaFichasClientes;
        private boolean mPainelPedido;
         private String mZona = "";
         private String mZonaClientes = "";
         private boolean mPainelClientes;
         private int mTimeoutClientes = 0;
         private boolean mUsaCodBarrasCli = false;
         private boolean mUsaCodBarrasPro = false;
         
    	@Override
    	protected void onPreExecute() {
    		pg = new ProgressDialog(mctx);
    		pg.setIndeterminate(true);
    		pg.setTitle("Aguarde por favor...");
    		pg.setMessage("Carregando configurações");
    		pg.setCancelable(false);
    		pg.show();
    	}


		@Override
		protected Void doInBackground(Void... params) {

			// Read before the database is opened, so these values still load when the database
			// read fails. Defaults are model "0" and an empty address.
			mPrinterModel = SaveSettings.getStringSetting(mctx,"model","0");
			mPrinterAddr = SaveSettings.getStringSetting(mctx,"zprinter","");
			DB_Config db = new DB_Config(mctx, "VerbaPadConfig.db");
			try
			{
				
				db.open();
				// Only the first row returned is read; any further rows with NumRegisto > 0 are
				// ignored.
				Cursor cursor = db.Database().rawQuery("Select * from Configura Where NumRegisto > 0 ", null);
				if (cursor.moveToFirst())
				{
					mServerAddress = cursor.getString(cursor.getColumnIndex("ServerAddress"));
					mSQLServer     = cursor.getString(cursor.getColumnIndex("SQLServer"));
					mSQLLogin      = cursor.getString(cursor.getColumnIndex("SQLLogin"));
					mSQLPwd        = cursor.getString(cursor.getColumnIndex("SQLPassword"));
					mSQLDB         = cursor.getString(cursor.getColumnIndex("SQLDatabase"));
					mConfFiltroPro = cursor.getString(cursor.getColumnIndex("POS_FiltroPro"));
					mUsaImp = cursor.getString(cursor.getColumnIndex("UsaImpressora"));
					mNumVias = cursor.getInt(cursor.getColumnIndex("NumViasImp"));
					mScreenOri = cursor.getInt(cursor.getColumnIndex("ScreenOri"));
					mLvwImageSize = cursor.getInt(cursor.getColumnIndex("LvwImageSize"));
					mFtSize = cursor.getInt(cursor.getColumnIndex("FtSize"));
					mUsaFichasClientes = Funcoes.boolean_IntToBool(cursor.getInt(cursor.getColumnIndex("UsaFichasCliente")));
					mZona = cursor.getString(cursor.getColumnIndex("ZonaPedidos"));
					mZonaClientes = cursor.getString(cursor.getColumnIndex("ZonaPedidosClientes"));
					mPainelPedido = Funcoes.boolean_IntToBool(cursor.getInt(cursor.getColumnIndex("PainelPedidos")));
					mPainelClientes = Funcoes.boolean_IntToBool(cursor.getInt(cursor.getColumnIndex("PainelClientes")));
					mTimeoutClientes = cursor.getInt(cursor.getColumnIndex("TimeoutClientes"));
					// This is the row number SaveDados later uses in its update's numregisto
					// condition.
					m_numreg = cursor.getInt(cursor.getColumnIndex("NumRegisto"));
					mUsaCodBarrasCli = Funcoes.boolean_IntToBool(cursor.getInt(cursor.getColumnIndex("UsaCodBarrasCli")));
					mUsaCodBarrasPro = Funcoes.boolean_IntToBool(cursor.getInt(cursor.getColumnIndex("UsaCodBarrasPro")));
					

				}
				else
				{
					// With no row, the views show a sample URL pattern and database name, and
					// m_numreg stays -1, so the next save inserts.
					mServerAddress = "http://[servidor]:[porta]/verbapadservice";
					mSQLDB         = "VerbaXXXX";
				}
				cursor.close();
				db.close();
				

				
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
		
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			
			
			super.onPostExecute(result);
			// Runs on the UI thread, so the views can be set here.
			eselModeloImpressora.setChave(mPrinterModel);
			txtPrinter_Addr.setText(mPrinterAddr);
			txtServerAddress.setText(mServerAddress);
			txtSQLServer.setText(mSQLServer);
			txtSQLLogin.setText(mSQLLogin);
			txtSQLPassword.setText(mSQLPwd);
			txtSQLDatabase.setText(mSQLDB);
			txtPOS_FiltroPro.setText(mConfFiltroPro);
			eselUsaImpressora.setChave(mUsaImp);
			eintNumVias.setValor(mNumVias);
			eselScreenOri.setChave(String.valueOf(mScreenOri));
			eintLvwImageSize.setValor(mLvwImageSize);
			eintFtSize.setValor(mFtSize);
			chkUsaFichasClientes.setChecked(mUsaFichasClientes);
			chkPainelPedidos.setChecked(mPainelPedido);
			txtPainelZona.setText(mZona);
			txtPainelZonaClientes.setText(mZonaClientes);
			chkPainelClientes.setChecked(mPainelClientes);
			eintTimeoutClientes.setValor(mTimeoutClientes);
			chkUsaCodBarrasCli.setChecked(mUsaCodBarrasCli);
			chkUsaCodBarrasPro.setChecked(mUsaCodBarrasPro);
			// setChecked does not fire the OnClickListeners, so enabled states are applied
			// explicitly after the boxes are set.
			setEnabled_op_paineis();

			try
			{
				pg.dismiss();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
	        // Restores text input on the server field after its loaded value is in place.
	        txtServerAddress.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		}
    	
    	
    }
    
}
