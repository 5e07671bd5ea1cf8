/*
 * Drives the app's start screen. onCreate checks permissions and builds the UI, then ActDados
 * copies the Configura row into MainMod statics and either starts a data import, opens Act_Config,
 * or runs the isDatabaseEncrypted → LoadConfigEmpresa task chain, which ends in a panel activity
 * or the user list. Picking a user and confirming the password runs LoginUtil, which asks the
 * license service for a seat, starts the LicCheck timer and opens Act_SelMesa. LicLogOff stops
 * that timer and logs the device off; it runs on restart, on destroy and on most activity results.
 * The MainMod statics are the state that all these steps share.
 */
package pt.elsif.verbapad;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class Act_SelUtil extends Activity {
	private CT_WindowTop ctw;
	private CT_ButListView mLvwUsers;
	private UpdateClient updClient;
	
	/**
	 * Created by LoginUtil only when InitLic returns 1, and cancelled by LicLogOff; it stays null
	 * until the first such login.
	 */
	private Timer mLicCheck;
	
	private Context mctx;
	
	/**
	 * Printer model and address are re-read from saved settings on every SetZPrinter call;
	 * zprinter is the instance ImprimeClass prints to.
	 */
	private int m_printermodel=0;
	private String m_printeraddr="";
	private BluetoothPrinter zprinter;	
	
	@Override
	protected void onRestart() {
		// Each return to this stopped activity sends a license logoff and stops the check-in
		// timer.
		super.onRestart();		
		super.onResume();
		new LicLogOff().execute();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The license is released here as well, so closing the screen does not leave the device
		// checked in.
		new LicLogOff().execute();		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);		
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When SetActivityOrientation returns true, onCreate stops here, before any layout, field
		// or listener is set.
		if (MainMod.SetActivityOrientation(this))
			return;
		
		mctx=this;
		
		//verifica permissões
		String[] permission=MainMod.checkPermissions(this);
		// If any permission is still missing, control passes to CheckPermissions and this activity
		// finishes, so nothing below runs.
		if (permission.length>0){
			//algumas permissões ainda não foram dadas
			Intent ItCPerm=new Intent(mctx,CheckPermissions.class);
			startActivity(ItCPerm);
			finish();
			return;
		}
		setContentView(R.layout.act_selutil);		
		MainMod.SetActivityBackground(this);
		
		String strPackageName=mctx.getPackageName();
		String strVersName="";
		try
		{
			// If the lookup fails, strVersName stays empty and that empty string is passed to the
			// update client.
			strVersName=getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		catch(Exception ex)		{ }
		
		String strNomeApp=getResources().getString(R.string.app_name);
		
		ctw=(CT_WindowTop)findViewById(R.id.ctWindowTop);
		mLvwUsers=(CT_ButListView)findViewById(R.id.ctUsers);		
		
		ctw.initBase(Funcoes.bitmap_drawableToBitmap(mctx,R.drawable.verbapad_48_ant),"VerbaPad","Seleção de Utilizador",Funcoes.bitmap_drawableToBitmap(mctx,R.drawable.appbar_cog_48),
				R.menu.mnu_selutil,true,false);
		ctw.setOnMenuClickListener(new CT_WindowTop.onMenuClickListener(){
			@Override
			public void onMenuClick(int resID) {
				// Config opens with request code 2, so onActivityResult reloads everything only
				// when it returns RESULT_OK.
				if(resID==R.id.mnuConfig){
					Intent it=Act_Config.getBaseIntent(mctx);
					startActivityForResult(it, 2);					
				}
				else
				if(resID==R.id.mnuImporta){
					setImportaDados();
				}
				else
					if(resID==R.id.mnuTesteQRCode){
						// The QR-code test first builds and initialises the Bluetooth printer; the
						// print itself starts from the printer's ready callback.
						SetZPrinter();							
					}	
			}
		});
		
		mLvwUsers.setOnListImageClickListener(new CT_ButListView.OnListImageClickListener(){
			@Override
			public void onListImageClick(final String tempKey,String tempNome,String tempCaminhoFoto, String tempCaminhoFotoHi) {
				// tempKey identifies the user; only a confirmed dialog loads that Utilizador,
				// makes it MainMod.UtilizadorActivo and starts the license login.
				Dlg_Password dlgpass=new Dlg_Password(mctx,R.style.DialogStyle,tempKey,tempNome,false);
				dlgpass.setOnDialogResultListener(new Dlg_Password.OnDialogResultListener() {
					@Override
					public void onDialogDismiss(boolean confirmou,String msgRet) {
						if(confirmou){
							Utilizador oUtil=new Utilizador();
							oUtil.LoadUtilizadorFromCodigo(mctx, tempKey);
							MainMod.UtilizadorActivo=oUtil;

							new LoginUtil().execute();
						}
					}
				});
				dlgpass.show();				
			}
		});
		
		mLvwUsers.setOnListImageLongClickListener(new CT_ButListView.OnListImageLongClickListener(){
			@Override
			public void onListLongClick(View view, String tempKey,String tempNome,String tempCaminhoFotoHi) {
				// A long press copies both the config database and the company database through
				// Funcoes.void_CopiaDBToSDCard.
				Funcoes.void_CopiaDBToSDCard(mctx,"VerbaPadConfig.db","elsif");
				Funcoes.void_CopiaDBToSDCard(mctx,MainMod.DB_EmpresaName,"elsif");
			}			
		});
		// ActDados runs before InitUpdateClient because it fills the MainMod.WS_* fields from
		// Configura, and the update client reads them right after.
		ActDados();
		
		//****************************************************
        //Atualizador ***************************************
        //****************************************************
        updClient = (UpdateClient)findViewById(R.id.updClientMenu);
        updClient.InitUpdateClient(this, 
                MainMod.WS_ServerAddress, 
                MainMod.WS_SQLServer, 
                MainMod.WS_SQLLogin, 
                MainMod.WS_SQLPwd,
                MainMod.WS_SQLDataBase,                         
                strNomeApp,
                strPackageName,
                strVersName);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		
		// Code 2 is the config screen. Codes 8 and 9 are the panels: -3 logs off and closes, and
		// RESULT_CANCELED reruns ActDados, which can reopen the same panel. Any other request code
		// logs the license off.
		if (requestCode==2){
			if (resultCode==Activity.RESULT_OK)
				ActDados();			
		}
		else
			if (requestCode==8 || requestCode==9){
				//os painéis devolvem -3 para terminar a sessão
				if (resultCode==-3){
					new LicLogOff().execute();
					finish();
				}
				else
				if (resultCode==Activity.RESULT_CANCELED)
					ActDados();				
			}
			else
				new LicLogOff().execute();
		
	}
		
	
	/**
	 * On success, ActDados runs again, so every import check is re-evaluated against the new data.
	 * On failure, the "exp_" prefix is stripped from the error text before it is shown.
	 */
	private void setImportaDados(){		
		ImportaDados importa=new ImportaDados(mctx);
		importa.setOnImportaBeginListener(new ImportaDados.ImportaBeginListener(){
			@Override
			public void onImportaBegin() {				
			}
		});
		importa.setOnImportaFinishedListener(new ImportaDados.ImportaFinishedListener(){
			@Override
			public void onImportaFinished(boolean result,String tempError) {
				if (result){
					ActDados();
					Toast.makeText(mctx, "Importação Terminada!", Toast.LENGTH_LONG).show();
				} else {
					tempError=tempError.replace("exp_", "");
					Alert mAlert=new Alert(mctx);
					mAlert.ShowInfoAlert("Erro ao Importar Dados:", tempError, "Ok");
				}				
			}
		});
		importa.execute();
	}
	
	/**
	 * The previous server, database and orientation are captured before the Configura read so that
	 * changes can be detected. At most one branch then starts an import and returns. When no
	 * branch imports, a missing config row opens Act_Config; otherwise the encryption and
	 * company-config chain runs. An exception here is only printed and falls through to that final
	 * choice.
	 */
	private void ActDados(){
		//Carrega parâmetros da config
		DB_Config DBConfig=new DB_Config(mctx,"VerbaPadConfig.db");
		boolean isNewConfig=false;
		try {
			MainMod.Device_ID = MainMod.getDeviceID_SoUsarNoDB_DeviceID(mctx);
			DBConfig.open();
			
			// These values are reset so that an empty Configura table leaves them blank or 0
			// rather than holding older values.
			MainMod.Conf_POS_FiltroPro="";
			String tempUltDataBaseImporta=MainMod.WS_SQLDataBase;
			String tempUltServerImporta=MainMod.WS_SQLServer;
			int tempVltScreenOri=MainMod.Config_ScreenOri;
			
			MainMod.Config_UsaCodBarrasCli=0;
			MainMod.Config_UsaCodBarrasPro=0;			
			
			String tempDataUltImporta;
			Cursor cr=DBConfig.Database().rawQuery("Select * from Configura",null);			
			if (cr.moveToNext()){				
				//NomeEmpresa é lido mas não é usado
				cr.getString(cr.getColumnIndex("NomeEmpresa"));
				tempDataUltImporta=cr.getString(cr.getColumnIndex("LastDateImporta"));
				MainMod.WS_ServerAddress=cr.getString(cr.getColumnIndex("ServerAddress"));
				MainMod.WS_SQLServer=cr.getString(cr.getColumnIndex("SQLServer"));
				MainMod.WS_SQLLogin=cr.getString(cr.getColumnIndex("SQLLogin"));
				MainMod.WS_SQLPwd=cr.getString(cr.getColumnIndex("SQLPassword"));
				MainMod.WS_SQLDataBase=cr.getString(cr.getColumnIndex("SQLDatabase"));
				MainMod.Conf_POS_FiltroPro=cr.getString(cr.getColumnIndex("POS_FiltroPro"));
				MainMod.DB_EmpresaName=cr.getString(cr.getColumnIndex("FileName"));
				MainMod.UsaImpressora=cr.getInt(cr.getColumnIndex("UsaImpressora"));				
				MainMod.Config_ScreenOri=cr.getInt(cr.getColumnIndex("ScreenOri"));
				MainMod.NumViasImp=cr.getInt(cr.getColumnIndex("NumViasImp"));
				MainMod.Config_LvwImageSize=cr.getInt(cr.getColumnIndex("LvwImageSize"));
				MainMod.Config_FtSize=cr.getInt(cr.getColumnIndex("FtSize"));
				MainMod.Config_UsaFichasCli=cr.getInt(cr.getColumnIndex("UsaFichasCliente"));
				MainMod.isDbEncrypted=cr.getInt(cr.getColumnIndex("isDbEncrypted"));
				MainMod.Config_PainelPedidos=cr.getInt(cr.getColumnIndex("PainelPedidos"));
				MainMod.Config_ZonaPedidos=cr.getString(cr.getColumnIndex("ZonaPedidos"));
				
				MainMod.Config_PainelClientes=cr.getInt(cr.getColumnIndex("PainelClientes"));
				MainMod.Config_TimeoutClientes=cr.getInt(cr.getColumnIndex("TimeoutClientes"));
				MainMod.Config_ZonaPedidosClientes=cr.getString(cr.getColumnIndex("ZonaPedidosClientes"));
				
				MainMod.Config_UsaCodBarrasCli=cr.getInt(cr.getColumnIndex("UsaCodBarrasCli"));
				MainMod.Config_UsaCodBarrasPro=cr.getInt(cr.getColumnIndex("UsaCodBarrasPro"));
				
				
				
				// On first use the previous values are empty, so they take the values just read
				// and the change checks below pass. For example, "" becomes the read server; a
				// previous "srvA" against a stored "srvB" would instead trigger an import.
				if (tempUltServerImporta.equals(""))
					tempUltServerImporta=MainMod.WS_SQLServer;
				if (tempUltDataBaseImporta.equals(""))
					tempUltDataBaseImporta=MainMod.WS_SQLDataBase;
			}
			else{
				// With no config row the date is empty, so the first branch below matches, but
				// isNewConfig suppresses the import and the else-if checks are skipped.
				tempDataUltImporta="";
				isNewConfig=true;
			}
			cr.close();
			DBConfig.close();
			
			// Orientation and background are re-applied only when ScreenOri differs from the value
			// held before the read.
			if (MainMod.Config_ScreenOri!=tempVltScreenOri){
				MainMod.SetActivityOrientation((Activity) mctx);
				MainMod.SetActivityBackground((Activity) mctx);				
			}
			
			//Ultima Importação superior a 24 horas
			int auxDateDiff=Funcoes.int_DateDiff("d",tempDataUltImporta, Funcoes.string_getCurrentDateTime());
			// An import starts when the date is blank or int_DateDiff in "d" units is greater than
			// 1. A result of 1 does not trigger it; a result of 2 does.
			if (tempDataUltImporta.trim().equals("") || auxDateDiff>1){
				if (!isNewConfig ){
					setImportaDados();
					return;
				}
			}
			else
			if (!MainMod.WS_SQLDataBase.equals(tempUltDataBaseImporta)){
				setImportaDados();
				return;
			}
			else
			if (!MainMod.WS_SQLServer.equals(tempUltServerImporta)){
				setImportaDados();
				return;
			}						
			else
			if (!MainMod.DBEmpresaFileExists(mctx)){
				setImportaDados();
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		if (isNewConfig){
			Intent it=Act_Config.getBaseIntent(mctx);
			startActivityForResult(it, 2);
		}
		else
			new isDatabaseEncrypted().execute();			
	}
	
	//********************************************************************************
	//Async Classes
	//********************************************************************************
	private class isDatabaseEncrypted extends AsyncTask<Void, Void, Void> {
		
		private ProgressDialog pgDial;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();		        
			// The non-cancelable dialog blocks the screen until onPostExecute dismisses it.
			pgDial=new ProgressDialog(mctx);
			    pgDial.setTitle("Aguarde por favor");
			    pgDial.setMessage("Verificando conteudos");
			    pgDial.setCancelable(false);
			    pgDial.setIndeterminate(true);
			    pgDial.show();
		}
		@Override
		protected Void doInBackground(Void... arg0) {
			// Encryption is attempted only when the config flag is 0 and getDatabaseState returns
			// 0 for the company file. The result of getDeviceID_SoUsarNoDB_DeviceID is passed to
			// encryptDB. If encryptDB throws, the flag stays 0, so the next run tries again.
			if (MainMod.isDbEncrypted==0) {
				String DB_PATH = "//data/data/" + mctx.getPackageName()+ "/databases/"+MainMod.DB_EmpresaName;
				File outFile = new File(DB_PATH);

				if (FuncoesDB.getDatabaseState(outFile)==0){
					try {
						FuncoesDB_Enc.encryptDB(mctx, outFile, MainMod.getDeviceID_SoUsarNoDB_DeviceID(mctx));

						DB_Config DBConfig=new DB_Config(mctx,"VerbaPadConfig.db");
						try {
							DBConfig.open();
							//guarda a informação que a base de dados está encriptada
							ContentValues contentValues=new ContentValues();
							contentValues.put("isDbEncrypted", 1);
							// The null where-clause sets isDbEncrypted on every row of Configura.
							DBConfig.Database().update("Configura", contentValues, null, null);
							MainMod.isDbEncrypted=1;
						} catch (Exception e) {
							e.printStackTrace();
						}
						finally{
							if(DBConfig.Database().isOpen())
								DBConfig.Database().close();
						}
					} catch (IOException e) {
						e.printStackTrace();                            
					}
				}
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// LoadConfigEmpresa always follows, whether or not encryption ran or succeeded.
			pgDial.dismiss();

			//Abre DB Encriptada e Carrega os dados
			new LoadConfigEmpresa().execute();
		}
	}
	
	private class LoadConfigEmpresa extends AsyncTask<Void, Void, Void> {
    	
    	private ProgressDialog pgDial;
    	/**
    	 * Set when any exception escapes the main read, for example when the company database
    	 * cannot be opened. onPostExecute then shows a toast and navigates nowhere.
    	 */
    	private boolean importaDados=false;
    	
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		pgDial=new ProgressDialog(mctx);
    	    pgDial.setTitle("Aguarde por favor");
    	    pgDial.setMessage("Carregando configurações da empresa");
    	    pgDial.setCancelable(false);
    	    pgDial.setIndeterminate(true);
    	    pgDial.show();
		}
		@Override
		protected Void doInBackground(Void... arg0) {
			DB_Empresa DBEmp=new DB_Empresa(mctx,MainMod.DB_EmpresaName);
			try{
				DBEmp.open();
				String sqlQuery="Select * from ParamGeral";
				Cursor cr=DBEmp.Database().rawQuery(sqlQuery,null);
				// Only the first ParamGeral row is read; if the table is empty the MainMod company
				// fields keep their earlier values.
				if (cr.moveToNext()){
					MainMod.Config_CasaDec=cr.getInt(cr.getColumnIndex("CasaDec"));
					MainMod.Config_CasaDecPreco=cr.getInt(cr.getColumnIndex("CasaDecPreco"));
					MainMod.Config_CasaDecQuant=cr.getInt(cr.getColumnIndex("CasaDecQuant"));
					MainMod.EMP_NomeEmpresa=cr.getString(cr.getColumnIndex("NomeEmpresa"));
					MainMod.EMP_ContribuinteEmpresa=cr.getString(cr.getColumnIndex("ContribuinteEmpresa"));
					MainMod.EMP_MoradaEmpresa=cr.getString(cr.getColumnIndex("MoradaEmpresa"));
					MainMod.EMP_LocalidadeEmpresa=cr.getString(cr.getColumnIndex("LocalidadeEmpresa"));
					MainMod.EMP_CodPostEmpresa=cr.getString(cr.getColumnIndex("CodPostEmpresa"));
					MainMod.EMP_CodPostEmpresaDesc=cr.getString(cr.getColumnIndex("CodPostEmpresaDesc"));
					MainMod.EMP_PaisEmpresa=cr.getString(cr.getColumnIndex("PaisEmpresa"));
					MainMod.EMP_CapitalSocial=cr.getDouble(cr.getColumnIndex("CapitalSocial"));
					MainMod.EMP_RegistoComercial=cr.getString(cr.getColumnIndex("RegistoComercial"));
					MainMod.EMP_Certificacao=cr.getString(cr.getColumnIndex("Certificacao"));
					MainMod.EMP_LocalCarga=cr.getString(cr.getColumnIndex("LocalCarga"));
					MainMod.EMP_LocalDescarga=cr.getString(cr.getColumnIndex("LocalDescarga"));
					MainMod.EMP_RodapeObserva=cr.getString(cr.getColumnIndex("RodapeObserva"));
					MainMod.EMP_NomeEmpresaPrint=cr.getString(cr.getColumnIndex("NomeEmpresaPrint"));
					
					// These fields get defaults before the try, so a read that throws keeps 0 for
					// itself and every read after it in the block, while earlier reads keep their
					// values.
					MainMod.Config_DocCliRapid2Linhas=0;
					MainMod.Config_DocCliRapidImpObsLinha=0;
					MainMod.Config_DocCliRapid_ConfImpDescAlt=0;
					MainMod.Config_ClassificaRGPD_FT=0;
					try{
						MainMod.Config_DocCliRapid2Linhas=cr.getInt(cr.getColumnIndex("DocCliRapid2Linhas"));
						MainMod.Config_DocCliRapidImpObsLinha=cr.getInt(cr.getColumnIndex("DocCliRapidImpObsLinha"));
						MainMod.Config_ZeraCli=cr.getInt(cr.getColumnIndex("ZerarClientes"));
						MainMod.Config_DocCliRapid_ConfImpDescAlt=cr.getInt(cr.getColumnIndex("DocCliRapid_ConfImpDescAlt"));
						MainMod.Config_ClassificaRGPD_FT=cr.getInt(cr.getColumnIndex("ClassificaRGPD_FT"));
					}
					catch(Exception ex)
					{
						
					}
					
					MainMod.Config_DocCliRapidSubsContribDiv=0;
					MainMod.Config_DocCliRapidSubsContribDiv_TxtImp="";
					try{
						MainMod.Config_DocCliRapidSubsContribDiv=cr.getInt(cr.getColumnIndex("DocCliRapidSubsContribDiv"));
						MainMod.Config_DocCliRapidSubsContribDiv_TxtImp=cr.getString(cr.getColumnIndex("DocCliRapidSubsContribDiv_TxtImp"));
					}
					catch(Exception ex)
					{}
					
					// getString returns null for a NULL column, and callers expect a string, so
					// null becomes "".
					if (MainMod.Config_DocCliRapidSubsContribDiv_TxtImp==null)
						MainMod.Config_DocCliRapidSubsContribDiv_TxtImp="";
				}
				cr.close();
				
				//verifica se o ponto de venda existe
				if (MainMod.Conf_POS_FiltroPro.trim().length()>0){
					String sqlPOS="Select COUNT(NumRegisto) as Contagem from Config_POSProdutosGFS Where Codigo=?";
					Cursor cr2=DBEmp.Database().rawQuery(sqlPOS,new String[]{MainMod.Conf_POS_FiltroPro});
					if (cr2.moveToNext()){
						int auxContagem=cr2.getInt(cr2.getColumnIndex("Contagem"));
						if (auxContagem==0){
							MainMod.Conf_POS_FiltroPro="";
						}
					}	
					cr2.close();
				}
				// Whether the filter was empty from the start or just cleared, the empty value is
				// written back to Configura so the two stay in step.
				if (MainMod.Conf_POS_FiltroPro.trim().length()==0){
					DB_Config DBConfig=new DB_Config(mctx,"VerbaPadConfig.db");
					try {
						DBConfig.open();					
						DBConfig.ExecSQL("Update Configura Set POS_FiltroPro=''");
					} catch (Exception e) {
						e.printStackTrace();
					}
					finally{
						try{
							if (DBConfig.Database().isOpen())
								DBConfig.Database().close();
						}
						catch(Exception ex)
						{}
					}
				}
			}
			catch(Exception ex)
			{	
				importaDados=true;	
				ex.printStackTrace();
			}
			finally{
				try{
					if (DBEmp.Database().isOpen())
						DBEmp.close();
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			pgDial.dismiss();
			
			if (importaDados){
				Toast.makeText(mctx, "Por favor importe os dados novamente", Toast.LENGTH_LONG).show();
				return;
			}
			// The clients panel (request 9) takes priority over the orders panel (request 8); the
			// user list is shown only when neither is enabled.
			if (MainMod.Config_PainelClientes==1){
				Intent ItPainel=Act_PainelClientes.getBaseIntent(mctx);
				startActivityForResult(ItPainel,9);
			}	
			else
			if (MainMod.Config_PainelPedidos==1){
				Intent ItPainel=Act_PainelPedidos.getBaseIntent(mctx);
				startActivityForResult(ItPainel,8);
			}		
			else
			{	
				// The user list is loaded with Config_LvwImageSize for both image dimensions.
				mLvwUsers.LoadCtrls("Utilizador", 
						"Login", 
						"PoeCaption", 
						"Foto", 
						"FotoHi",
						"", 
						"", 
						"UtilConfGeral",
						"Carregando Utilizadores",
						MainMod.Config_LvwImageSize,
						MainMod.Config_LvwImageSize,
						"",null,"");
				
				// The Bluetooth prompt appears only when printing is enabled and
				// Funcoes.CheckBluetoothEnabled reports it off.
				if (MainMod.UsaImpressora==1 && !Funcoes.CheckBluetoothEnabled((Activity) mctx))
					Funcoes.TostaBluetooth(mctx, null);						
			}
		}
	}	
	
	private class LoginUtil extends AsyncTask<Void, Void, Boolean> {
    	
    	private String mLastErrorMsg="";
    	
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
		}
		@Override
		protected Boolean doInBackground(Void... arg0) {
			boolean result=false;
			ServiceConnect conn=new ServiceConnect(mctx,MainMod.WS_ServerAddress);
			String isAlive=conn.isAlive("in");
			// The service is treated as up only when isAlive echoes back "in".
			if (isAlive.equals("in")){
				//verifica se pode passar
				int auxresult=conn.InitLic(MainMod.WS_SQLServer, 
						MainMod.WS_SQLDataBase, 
						MainMod.WS_SQLLogin, 
						MainMod.WS_SQLPwd, 
						MainMod.Verba_AppVer,
						"System.ComponentModel;",
						MainMod.Device_ID);
				// Each known negative code, and 0, maps to its own message. Any other value counts
				// as success, so Act_SelMesa opens for it too.
				if (auxresult==0)
					mLastErrorMsg="O serviço de controle dos terminais não está em funcionamento!";
				else
				if (auxresult==-1)
					mLastErrorMsg="Licença Inválida!";
				else
				if (auxresult==-2)
					mLastErrorMsg="Excedeu o número máximo de postos em simultâneo!";
				else
				if (auxresult==-3)
					mLastErrorMsg="Erro Interno";
				else
				if (auxresult==-4)
					mLastErrorMsg="Não tem licença para esta versão do aplicativo!";
				else
				if (auxresult==-99)
					mLastErrorMsg="Não tem a licença instalada !";
				else
				if (auxresult==-98)
					mLastErrorMsg="Não foi possivel contactar o serviço , certifique-se que o equipamento tem o wifi ligado e que o serviço está em funcionamento !";
				else
				{
					result=true;
					// Only a result of 1 checks in and starts the timer; for example, a result of
					// 2 opens Act_SelMesa with no periodic check-in.
					if (auxresult==1)
					{
						mLastErrorMsg="";
						conn.LicCheckIn(MainMod.Device_ID);
						//verificação da licença
						mLicCheck=new Timer(true);
						int tempseg=1000*15;
						mLicCheck.scheduleAtFixedRate(new LicCheck(), new Date(),tempseg);
					}
				}
			}
			else
				mLastErrorMsg="O serviço não se encontra em funcionamento!";
			
			return result;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			if (result){						
				Intent Local=Act_SelMesa.getBaseIntent(mctx);
				startActivity(Local);							
			}
			else
			{
				Alert mAlert=new Alert(mctx);					
				mAlert.ShowInfoAlert("Atenção", mLastErrorMsg, "Ok");	
			}
		}
    }	
	private class LicCheck extends TimerTask {
		@Override
		public void run() {
			// Exceptions are caught inside run, since an uncaught one in a TimerTask stops its
			// Timer and ends all later check-ins.
			try {
				ServiceConnect conn=new ServiceConnect(mctx,MainMod.WS_ServerAddress);
				String isAlive=conn.isAlive("in");
				if (isAlive.equals("in")){
					conn.LicCheckIn(MainMod.Device_ID);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private class LicLogOff extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... arg0) {
			// The timer is cancelled first so that no check-in is sent after the logoff. The task
			// then waits one second before calling the service.
			if (mLicCheck!=null)
				mLicCheck.cancel();		
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			ServiceConnect connlogoff=new ServiceConnect(mctx,MainMod.WS_ServerAddress);
			try{			
				// InitLic is called again with the same arguments before LicLogoff, and any
				// failure of either call is only printed.
				connlogoff.InitLic(MainMod.WS_SQLServer, 
					MainMod.WS_SQLDataBase, 
					MainMod.WS_SQLLogin, 
					MainMod.WS_SQLPwd,
					MainMod.Verba_AppVer,
					"System.ComponentModel;",
					MainMod.Device_ID);
				connlogoff.LicLogoff(MainMod.Device_ID);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
			return null;
		}
	}
	
	private class ImprimeClass extends AsyncTask<Void, Void, Void>
	{
		private ProgressDialog pgPrint;
		private String mRetQRCodeMsg = "";	
		
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			pgPrint.dismiss();
			
			// The alert appears only when mRetQRCodeMsg is non-empty; nothing in this class
			// assigns it.
			if(mRetQRCodeMsg.trim().length()!=0)
			{
				Alert oalert = new Alert(mctx);
				oalert.ShowInfoAlert("Atenção:", mRetQRCodeMsg, "Ok");
			}
		}

		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			pgPrint = ProgressDialog.show(mctx, "Aguarde por Favor", "Imprimindo",true);
		}

		@Override
		protected Void doInBackground(Void... params) 
		{
			try{
				// Any exception from the printer is swallowed, so onPostExecute still dismisses
				// the dialog.
				ImprimeTesteQRCode(zprinter);
			}
			catch(Exception ex)
			{
			}
			
			return null;
		}
	}
	
	
	/**
	 * IMPRIME TESTE DE QR CODE
	 */
	public static boolean ImprimeTesteQRCode(BluetoothPrinter mBtPrinter)
	{
				
		// Prints a heading and two blank lines, then String_Teste_QRCode as text and again as a QR
		// code with the given caption. EndPrinterTask closes the job; the method returns true
		// whenever no exception is thrown.
		mBtPrinter.L("Conteúdo representado pelo QR-Code");
		mBtPrinter.NewLine();
		mBtPrinter.NewLine();
		
		//IMPRESSÃO DO CONTEÚDO DO QR CODE
		mBtPrinter.LMultiLine(MainMod.String_Teste_QRCode,false);
		
		//IMPRIMO O QR CODE
		mBtPrinter.printQRCode(MainMod.String_Teste_QRCode,57,"ATCUD "+"1234567");
		
    	mBtPrinter.EndPrinterTask();
    	
    	return true;
	}
	
	/**
	 * INICIALIZA O BLUETOOTH PRINTER
	 */
	private void SetZPrinter() 
	{		
		// A missing or non-numeric "model" setting leaves the model at 0, and a missing address
		// defaults to "".
		m_printermodel=0;
		m_printeraddr=SaveSettings.getStringSetting(mctx,"zprinter", "");
		try
		{
			String strtemp=SaveSettings.getStringSetting(mctx,"model", "0");
			m_printermodel=Integer.valueOf(strtemp);
		}
		catch(Exception ex)
		{}
        
        // A new printer object is built on each menu tap, and the field keeps only the latest one.
        zprinter=new pt.elsif.bluetoothprinterlib.BluetoothPrinter(mctx,m_printermodel,m_printeraddr);
        zprinter.setOnPrinterReadyListener(new BluetoothPrinter.onPrinterReadyListener() 
        {		
			@Override
			public void onPrinterReady(boolean isReady,int printermodel,String printeraddr) 
			{
				// Printing runs in ImprimeClass, off the UI thread; if the printer is not ready,
				// the user is asked to try again.
				if (isReady){
					ImprimeClass mRecibo = new ImprimeClass();
					mRecibo.execute();
				}
				else
					{
						Toast toast;
						toast=Toast.makeText(mctx, "Aguarde um momento e tente novamente por favor!", Toast.LENGTH_SHORT);
						toast.show();
					}
				
			}
        });
		// The ready listener is attached before InitPrinter is called.
		zprinter.InitPrinter();
    }
	
	
	
	
	
}
