/*
 * Shows the tables, which are Clientes rows, that the active user may serve, filtered by a client
 * group and a family chosen from two rows of image radio buttons, and opens Act_DocAberto or
 * Act_FechaDoc for the tapped table. Groups load first from the local company database. Checking
 * the first real group starts a family load, and that load either lists the tables at once or
 * first refreshes each table's description and image from the web service. The shared flags mBusy,
 * mLoadingGrupos, mLoadingFam, msetFamilia, mFinish and mWaitResult coordinate these async tasks
 * with back presses, onPause and returns from child activities, which onActivityResult dispatches
 * by request code.
 */
package pt.elsif.verbapad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.util.ArrayList;

public class Act_SelMesa extends Activity 
{

	private RadioGroup radFamilias;
	private RadioGroup radGrupos;
	private DB_Empresa dbe;
	private CT_WindowTop ctw;				
	private CT_ButListView mLvwMesas;
	private Context mctx;
	/**
	 * True while an async load or refresh runs; back presses are refused with a toast meanwhile.
	 */
	private boolean mBusy = false;
	private ServiceConnect msrv;
	/**
	 * Set while group buttons are being built; the group check listener waits on it.
	 */
	private boolean mLoadingGrupos = false;
	/**
	 * Set while family buttons are being built; family clicks and group checks wait on or are
	 * dropped because of it.
	 */
	private boolean mLoadingFam = false;
	/**
	 * Code of the checked group; empty until one is chosen. It filters both the family query and
	 * the table query.
	 */
	private String mLastGrupoSel = "";
	private String mLastFamSel = "";
	private int mMarginLeft = 0;
	private String mClienteOri = "";
	/**
	 * Group and family requested by a returning child activity, read in the final branch of
	 * onActivityResult.
	 */
	private String mSelGrupo = "";
	private String mSelFam = "";
	/**
	 * When true, the next LoadFamilias checks mSelFam instead of the first family and lists tables
	 * without a state refresh; that load clears it.
	 */
	private boolean msetFamilia = false;
	/**
	 * Set before a deliberate finish so onPause skips its own close-and-finish.
	 */
	private boolean mFinish = false;
	/**
	 * True while a child activity or the scanner is expected to return, so the pause it causes
	 * does not finish this activity.
	 */
	private boolean mWaitResult = false;
	/**
	 * Fourth field of the state records; 0 hides the table-change menu item for tables whose type
	 * contains C.
	 */
	private int mAltMesaTalao = 1;
	
	private Button butCodBarrasCli;
	
	@Override
	protected void onPause() {
		super.onPause();
		if(!mFinish && !mWaitResult){
			Funcoes.DbEmp_Close(dbe);
			setResult(RESULT_OK);
			finish();
		}
	}
	
	@Override
	public void onBackPressed() 
	{		
		if(mBusy){
			Toast.makeText(mctx, "Aguarde por favor. Processando...", Toast.LENGTH_SHORT).show();
		}else{
		
			Alert alr = new Alert(mctx);
			alr.setOnRetAlertListener(new Alert.RetAlertListener() {				
				@Override
				public void RetAlert(Context ctx, int Resp, String Msg1, String Msg2, String Msg3) {
					// An answer of 2 from the two-button alert closes the database and finishes
					// with RESULT_OK; any other answer leaves the screen open.
					if(Resp == 2){
						Funcoes.DbEmp_Close(dbe);
						mFinish = true;
						setResult(RESULT_OK);
						finish();
					}
				}
			});
			
			alr.Show2ButtonAlert("Saída do utilizador", "Confirma a saída do utilizador?\r\nSerá solicitado o pin / password para entrar novamente!", "Cancelar", "Ok");
		}
	}

	
	/**
	 * Builds an explicit intent for this activity with no extras.
	 */
	public static Intent getBaseIntent(Context ctx){
		Intent it = new Intent(ctx, Act_SelMesa.class);
		return it;
	}
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate (Bundle savedInstanceState) {
    	super.onCreate (savedInstanceState);
    	
    	
		// Returns early when SetActivityOrientation reports true, before any view or database is
		// set up.
		if(MainMod.SetActivityOrientation(this)) return;
    	
		
    	mctx = this;    	
    	dbe = new DB_Empresa(mctx, MainMod.DB_EmpresaName);

    	
    	mSelGrupo = "";
    	mSelFam = "";
    	
    	
        setContentView(R.layout.act_selmesa);
        MainMod.SetActivityBackground(this);

        radGrupos= (RadioGroup) findViewById(R.id.radGrupos);
        radFamilias = (RadioGroup) findViewById(R.id.radFamilias);
        mLvwMesas = (CT_ButListView) findViewById(R.id.ctMesas);
        ctw = (CT_WindowTop) findViewById(R.id.ctWindowTop);
                
        
        butCodBarrasCli = (Button) findViewById(R.id.butCodBarrasCli);
        // The barcode button is hidden when Config_UsaCodBarrasCli is 0; otherwise it takes the
        // list image height.
        if(MainMod.Config_UsaCodBarrasCli==0){
        	butCodBarrasCli.setVisibility(View.GONE);
        }else{
        	
        	butCodBarrasCli.setHeight(MainMod.Config_LvwImageSize);
        }
        butCodBarrasCli.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Marked before launching so the pause caused by the scanner does not finish this
				// activity.
				mWaitResult = true;
				MainMod.Lanca_Scanner(mctx, "Clientes");
			}
		});
        
        ctw.initBase(Funcoes.bitmap_drawableToBitmap(mctx, R.drawable.appbar_cancel_48) , "Seleção de Mesa", "Utilizador "+ MainMod.UtilizadorActivo.Login, null, 0, false);
        
        mLvwMesas.setProgressDialog(false);
        
        
        mLastGrupoSel = "";
        mMarginLeft = Funcoes.getPixelFromDip(mctx, 3);

        
        mLvwMesas.setOnListImageClickListener(new CT_ButListView.OnListImageClickListener() {
			@Override
			public void onListImageClick(String codigo, String descricao, String extra1, String extra2) {
				
				Funcoes.DbEmp_Close(dbe);
				
				// The summed permission values pick the child: any nonzero sum, such as 1+0+0,
				// opens Act_DocAberto as request 4, while 0+0+0 opens Act_FechaDoc as request 6.
				if(MainMod.UtilizadorActivo.VerbaPad_AddPro + MainMod.UtilizadorActivo.VerbaPad_AltPro + MainMod.UtilizadorActivo.VerbaPad_DelPro != 0){
					Intent it = Act_DocAberto.getBaseIntent(mctx, codigo, descricao, false);
					mWaitResult = true;
					startActivityForResult(it, 4);
				}else{
					mWaitResult = true;
					Intent it = Act_FechaDoc.getBaseIntent(mctx, codigo, descricao);
					startActivityForResult(it, 6);
				}
				
				
			}
		});
        
        mLvwMesas.setOnListImageLongClickListener(new CT_ButListView.OnListImageLongClickListener() {				
			@Override
			public void onListLongClick(View view, final String tempCliente, String descricao, final String tipo) {

				Funcoes.DbEmp_Close(dbe);
				
				
			   ((Activity)mctx).registerForContextMenu(view);          
			   PopupMenu poup = new PopupMenu(mctx, view);
			   Menu menu= poup.getMenu();
			   // Empty branch: with mAltMesaTalao 0 and a type containing "C", the table-change
			   // item (id 1) is left out, so only the rename item (id 2) shows.
			   if(mAltMesaTalao==0 && tipo.contains("C")){
			   }else{
				  menu.add(Menu.NONE, 1, 1, "Mudança de Mesa");   
			   }
			   menu.add(Menu.NONE, 2, 1, "Alteração do Nome da Mesa");
			   
			   poup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {					
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						
						if(item.getItemId()==1){
							
							// The outcome of the table change returns as request 12.
							Intent it = Act_MudaMesa.getBaseIntent(mctx, tempCliente);
							mWaitResult = true;
							Act_SelMesa.this.startActivityForResult(it, 12);
						
						}else if(item.getItemId()==2) {
							
							AlertDialog.Builder alert = new AlertDialog.Builder(mctx);
							alert.setTitle("Alteração de Descritivo da Mesa");
							alert.setMessage("Indique a nova descrição");
							
							final EditText input = new EditText(mctx);
							alert.setView(input);

							final AlertDialog dialog = alert.create();							
							dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog_, int which) {
									String mTempDescMesa = input.getText().toString();
									// A blank name is sent as "no_change" rather than skipped, so
									// the service call and the later state refresh still run.
									if(mTempDescMesa.trim().length()==0){
										mTempDescMesa = "no_change";
									}
									new mudaDescMesa(tempCliente, mTempDescMesa).execute();
								}
							});
							dialog.show();
						}						
						return false;
					}
				});


		      poup.show(); //showing popup menu
			
			}
		});
        
               
        
        //Actualiza os Grupos
        new LoadGrupos().execute(); 
        
    }
    
    
    
    /**
     * Loads the table buttons for the current user, group and family, in that user's configured
     * order. Each image comes from ImgAux through Clientes.ImgUse and each caption from TempDesc,
     * both written by checkEstadosMesas.
     */
    private void ActMesas(){
        
    	mLvwMesas.LoadCtrls(
				"Codigo", //CampoChave
				"Descricao", //CampoDescricao
				"PoeCaption", //CampoDescricao2
				"Img", //CampoFotoNor
				"ImgHi",// CampoFotoHi
				"", //CampoFotoHiNome
				"imgKey",  //CampoImgKey
				"Clientes", // TabelaImg
				"Carregando Mesas", 
				MainMod.Config_LvwImageSize,//AlturaImagem
				MainMod.Config_LvwImageSize,//LarguraImagem
			    "Select Clientes.Codigo, Clientes.TempDesc as Descricao, ImgAux.Img, ImgAux.ImgHi, 1 as PoeCaption," +
			    		" Clientes.ImgUse as imgKey From Clientes Inner Join ImgAux on ImgAux.Chave = Clientes.ImgUse" +
			    		" Inner Join UtilConfGeralCliDiv on UtilConfGeralCliDiv.Utilizador=? and UtilConfGeralCliDiv.Cliente = Clientes.Codigo"+
			    		" Where Clientes.Grupo=? and Clientes.Familia=?" +
			    		"Order By UtilConfGeralCliDiv.Ordem  " ,  //SQL
				new String[]{MainMod.UtilizadorActivo.Utilizador,mLastGrupoSel,mLastFamSel}, "");// criteria

		
    	// mBusy stays set until the list reports that its load has finished.
    	mBusy = true;
    
    	mLvwMesas.setOnLoadFinishedListener(new CT_ButListView.OnLoadListFinishedListener() {
			@Override
			public void onLoadFinished() {
				mBusy = false;
			}
		});
    
    }
    
    /**
     * Sends a new table description to the service behind a modal progress dialog, then refreshes
     * all table states so the list shows the new name.
     */
    class mudaDescMesa extends AsyncTask<Void, Void, Void>{

    	private String mCliente = "";
    	private String mTempDescMesa = "";
    	private String mLastErrorMsg = "";    	
    	private ProgressDialog pgdial;
    	
    	mudaDescMesa(String Cliente, String TempDescMesa){
    		mTempDescMesa = TempDescMesa;
    		mCliente = Cliente;    		
    	}
    	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mBusy = true;
			pgdial = new ProgressDialog(mctx);
			pgdial.setCancelable(false);
			pgdial.setIndeterminate(true);
			pgdial.setTitle("Aguarde por favor...");
			pgdial.setMessage("Efetuando alterações");
			pgdial.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			String resp = "";
			
			ServiceConnect srvc = new ServiceConnect(mctx,MainMod.WS_ServerAddress);
			
			if(mTempDescMesa.trim().length()>0){
					
				resp = srvc.MudaDescMesa(mCliente, mTempDescMesa);
					
				if(resp.startsWith("exp")) //trata-se de uma resposta de erro
					mLastErrorMsg = resp;
					
			}
			
			return null; 
		}
    	
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			pgdial.dismiss();
			// An error is shown as a toast, but the state refresh runs either way.
			if(mLastErrorMsg.trim().length()>0)				
				Toast.makeText(mctx, mLastErrorMsg, Toast.LENGTH_LONG).show();
			
			mBusy = false;

			new checkEstadosMesas().execute();
		}
    	
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	// Request 4 reaches its first branch only with a "codbarras" extra. Without it, like any
    	// unlisted code, it falls to the final branch, which reads the "grupo" and "fam" extras
    	// and finishes on a non-OK result.
    	super.onActivityResult(requestCode, resultCode, intent);
    	
    	if(requestCode == 4 && resultCode == RESULT_OK && intent!=null && intent.hasExtra("codbarras")){ //Regresso do documento com pedido de nova leitura de código de barras
			  // Clicking the barcode button starts another scan straight away.
			  butCodBarrasCli.performClick();
	 	}else if(requestCode == 6){ //Regresso do fecho do documento

			new checkEstadosMesas().execute();
			
		}else if(requestCode == 7){ //Resposta da seleção do cliente					
		
			 // Moves the group selection off the search pseudo-group to the first other group, which
			 // loads its families and tables. With buttons PESQCLIENTES, A and B, A ends checked.
			 for(int gr=0; gr<radGrupos.getChildCount();gr++){
			 		RadioButton butGr = ((RadioButton)radGrupos.getChildAt(gr));
			 		if(butGr.getTag().toString().equals("PESQCLIENTES")){
			 			//nao faz nada
			 		}else{
			 			butGr.setChecked(true);
			 			break;
			 		}
			 }

			// A cancelled client search ends this screen.
			if(resultCode != RESULT_OK){
				finish();
			}else{				
				if(intent.hasExtra("Codigo")){				
					String mClienteNew= intent.getStringExtra("Codigo");
					String mClienteDesc = intent.getStringExtra("Descricao");
					if(mClienteNew.trim().length()!=0){						

						// Same permission rule as a table tap: a nonzero sum opens the document, a
						// zero sum opens Act_FechaDoc.
						if(MainMod.UtilizadorActivo.VerbaPad_AddPro + 
								MainMod.UtilizadorActivo.VerbaPad_AltPro + 
								MainMod.UtilizadorActivo.VerbaPad_DelPro != 0){
							Intent it = Act_DocAberto.getBaseIntent(mctx, mClienteNew, mClienteDesc, false);
							mWaitResult = true;
							startActivityForResult(it, 4);
						}else{
							mWaitResult = true;
							Intent it = Act_FechaDoc.getBaseIntent(mctx, mClienteNew, mClienteDesc);
							startActivityForResult(it, 6);
						}
					}					
				}				
			}
			
		}else if(requestCode == 12){
			
			if(resultCode == RESULT_OK){
			
				String ClienteFinal = "";
				if(intent.hasExtra("cliente")){
					ClienteFinal = intent.getStringExtra("cliente");
				}
								
				String ClienteFinalDesc = "";
				if(intent.hasExtra("clientedesc")){
					ClienteFinalDesc = intent.getStringExtra("clientedesc");
				}
								
				// A new document opens only when both the target client and its description are
				// non-blank.
				if(ClienteFinal.trim().length()>0 && ClienteFinalDesc.trim().length()>0){
					Intent it = Act_DocAberto.getBaseIntent(mctx, ClienteFinal, ClienteFinalDesc, false);
					startActivityForResult(it, 4);
				}
				
			}
		
		}else if(requestCode == 11){
			
			if(resultCode == RESULT_OK){
				
				// Request 11 carries the read code in the "barcode" extra, which is looked up as a
				// client code.
				if(intent.hasExtra("barcode"))
				{
			    	String lastLeitura = intent.getStringExtra("barcode");		
				    new VerCliCodBarras(lastLeitura).execute();
			    
				}
			}
			
			mWaitResult = false;
			
		}else{ //Caso tenha retornado da seleção do grupo/fam			
			mWaitResult = false;
			if(resultCode==RESULT_OK){
				
				if(intent != null){
				
					String mGrupo = "";
					String mFam = "";
					if(intent.hasExtra("grupo")){
						mGrupo = intent.getStringExtra("grupo");
					}

					if(intent.hasExtra("fam")){
						mFam = intent.getStringExtra("fam");
					}
				
					// Stored so that LoadFamilias can check mSelFam when msetFamilia is set.
					mSelGrupo = mGrupo;
					mSelFam = mFam;
				
					// A different group is checked with msetFamilia set, and its listener reloads
					// families and selects mSelFam. For the same group, only a changed family is
					// clicked, which refreshes states and tables.
					if(mSelGrupo.equals(mLastGrupoSel) == false){
					
						for(int i=0; i < radGrupos.getChildCount();i++){
							RadioButton radgnew= ((RadioButton)radGrupos.getChildAt(i));
							if(radgnew.getTag().toString().equals(mSelGrupo)){
								msetFamilia = true;
								radgnew.setChecked(true);
							}
						}
					}else{
						if(mSelFam.equals(mLastFamSel)==false){
							//Activa a familia
						
							for(int f=0; f < radFamilias.getChildCount();f++){
								RadioButton radfnew= ((RadioButton)radFamilias.getChildAt(f));
								if(radfnew.getTag().toString().equals(mSelFam)){							
									radfnew.performClick(); //Activa a familia
									break;
								}
							}						
						
						}
				
					}
				
				}
			
				// A state refresh runs in every OK case of this branch, even when nothing changed.
				new checkEstadosMesas().execute();
			}else{
				finish();
			}
			
		}	
    	
    }
    	
    
    /**
     * Pulls the current state of every table from the service, stores each table's description and
     * image key in Clientes, then reloads the list. A response starting with "exp_" ends the
     * screen.
     */
    private class checkEstadosMesas  extends AsyncTask<Void, Void, Boolean>{

    	private boolean mErrorCheck = false;
    	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mBusy = true;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
		
			
			String mEstados = "";
			ServiceConnect srvc = new ServiceConnect(mctx,MainMod.WS_ServerAddress);
			mEstados = srvc.GetListaEstadoCli();
			
			if(mEstados.startsWith("exp_")){
				return false;
			}
			
			try{
				dbe.open();				
				
				// Records split on "<@>" and fields on ";". For example,
				// "M1;Sala;IMG2;0<@>M2;Bar;IMG3;1" updates M1 and M2, and mAltMesaTalao ends as 1
				// because each record overwrites it. Blank records are skipped.
				String[] estados1 = mEstados.split("<@>");
				for(int est=0; est < estados1.length;est++){
				
					if(estados1[est].trim().length()==0)
						continue;					
					
					String[] estados2 = estados1[est].split(";");					
					String mCodMesa = estados2[0];
					String mDescMesa = estados2[1];
					String mImgMesa = estados2[2];					
					mAltMesaTalao = Integer.valueOf(estados2[3]).intValue();
									
					ContentValues cln = new ContentValues();
					cln.put("TempDesc", mDescMesa);
					cln.put("ImgUse", mImgMesa);
					// Only existing Clientes rows change; a code with no row updates nothing.
					dbe.Database().update("Clientes", cln, "Codigo=?", new String[]{mCodMesa});
				}
				
			}catch(SQLException e){
				// An SQL failure is only printed and the task still returns true, so the list
				// reloads with what was stored.
				e.printStackTrace();
			}
			
			
			return true;
		}
		
		
		@Override
		protected void onPostExecute(Boolean checked) {
			super.onPostExecute(checked);
			
			mBusy = false;
			if(checked){
				//Actualiza a lista de mesas
				ActMesas();		
			}else{
				Toast.makeText(mctx, "Não foi possível verificar o estado das mesas."+"\r\n"+"Por favor verifique o Serviço de Importação e tente novamente.", Toast.LENGTH_SHORT).show();
				// mFinish is set first so the following onPause does not close and finish again.
				mFinish = true;			
				finish();
			}
						
		}
		
    }
    
    /**
     * Looks up a scanned code as a client code in its own DB_Empresa instance, then opens
     * Act_DocAberto for it with the last argument true.
     */
    private class VerCliCodBarras  extends AsyncTask<Void, Void, Boolean>{
    
		private String mClienteCheck = "";
		private String mClienteDesc = "";
		private ProgressDialog pgDial;
		
		public VerCliCodBarras(String ClienteCheck)
		{
			mClienteCheck = ClienteCheck;
		}
    	
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
		     pgDial = ProgressDialog.show(mctx, "Aguarde por Favor", "Identificando Cliente",true,false);
				
		}
		
		@Override
		protected Boolean doInBackground(Void... arg0) {
				
			boolean ret=false;
			DB_Empresa dbe = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			
			try{
				dbe.open();
				Cursor csr=dbe.Database().rawQuery("Select Descricao, DescricaoOutra from Clientes Where Codigo=?",new String[]{mClienteCheck});
	           	if(csr.moveToNext()){				          	 	
	           		
	           		// DescricaoOutra is preferred when non-blank; otherwise Descricao is used.
	           		String DescA= csr.getString(csr.getColumnIndex("DescricaoOutra" ));
	           		if(DescA.trim().length()>0){
	           			mClienteDesc = csr.getString(csr.getColumnIndex("DescricaoOutra" ));
	           		}else{
	           			mClienteDesc = csr.getString(csr.getColumnIndex("Descricao" ));
	           		}
	           		ret = true;
	           	}
	           	csr.close();
				
			}catch(Exception ex){
				System.out.println(ex.getMessage());
			}finally{
				// This local instance is closed whether or not the lookup failed.
				if (dbe.Database().isOpen()){
					dbe.Database().close();
				}
			}
			
           	return ret;			
		}
		
		@Override
		protected void onPostExecute(Boolean Checked) {
		
			super.onPostExecute(Checked);
			
			pgDial.dismiss();
			if(Checked){
				Intent it = Act_DocAberto.getBaseIntent(mctx, mClienteCheck, mClienteDesc, true);
				mWaitResult = true;
				startActivityForResult(it, 4);
			}else{
				Toast.makeText(mctx, "O cliente não foi identificado!",Toast.LENGTH_LONG).show();
			}
			
		}
		
    }
    
    
    //Actualiza a lista de grupos
    private class LoadGrupos extends AsyncTask<Void, Void, Void>{    	
    	
		private ArrayList<CodDesc> mGrupos = new ArrayList<CodDesc>();
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Both flags are raised and the old group buttons removed before the background query.
			mLoadingGrupos = true;
			mBusy = true;
			radGrupos.removeAllViews();
		}
		
		
		@Override
		protected Void doInBackground(Void... arg0) {
			
			// Clearing the selection lets onPostExecute check the first real group again.
			mLastGrupoSel = "";
			
			try{
				dbe.open();				
				mGrupos = new ArrayList<CodDesc>();
				
				// With Config_UsaFichasCli 1, a PESQCLIENTES pseudo-group is placed first, built
				// from the ImgAux row with that key; it is skipped if that row is missing.
				if(MainMod.Config_UsaFichasCli == 1){
				
					Cursor csr1 = dbe.Database().rawQuery("Select Chave, Img, ImgHi from ImgAux Where Chave=?", new String[]{"PESQCLIENTES"});				
					if(csr1.moveToNext()){
						//Primeira Imagem
		            	byte[] image = csr1.getBlob(csr1.getColumnIndex("Img"));
		            	Bitmap img1 =BitmapFactory.decodeByteArray(image, 0, image.length);
		            				            	
			            byte[] image2 = csr1.getBlob(csr1.getColumnIndex("ImgHi"));
		            	Bitmap img2 =BitmapFactory.decodeByteArray(image2, 0, image2.length);
						CodDesc cd = new CodDesc(csr1.getString(csr1.getColumnIndex("Chave")), "Pesquisa de Clientes", img1, img2, null);
						mGrupos.add(cd);
					}
					csr1.close();
	
				}
				
				
				
				// Lists only groups holding at least one client with Diversos '1' that is
				// configured for this user, ordered by description; distinct removes repeats from
				// the joins.
				Cursor csr = dbe.Database().rawQuery("Select distinct TabGrupoCli.Codigo as Codigo, TabGrupoCli.Descricao as Descricao, TabGrupoCli.Img, TabGrupoCli.ImgHi From TabGrupoCli" +
						" "
						+ "Inner Join Clientes on Clientes.Grupo = TabGrupoCli.Codigo"
						+ " "
						+ "Inner Join UtilConfGeralCliDiv on UtilConfGeralCliDiv.Utilizador=? and UtilConfGeralCliDiv.Cliente = Clientes.Codigo"
						+ " "
						+ "Where Clientes.Diversos='1' Order By Descricao ", new String[]{MainMod.UtilizadorActivo.Utilizador});
			
				while(csr.moveToNext()){				    
	            	
					//Primeira Imagem
	            	byte[] image = csr.getBlob(csr.getColumnIndex("Img"));
	            	Bitmap img1 =BitmapFactory.decodeByteArray(image, 0, image.length);
	            				            	
		            byte[] image2 = csr.getBlob(csr.getColumnIndex("ImgHi"));
	            	Bitmap img2 =BitmapFactory.decodeByteArray(image2, 0, image2.length);	            	
	            	mGrupos.add(new CodDesc(csr.getString(csr.getColumnIndex("Codigo")), csr.getString(csr.getColumnIndex("Descricao")), img1, img2,null));
	        	}
				csr.close();			
	
			}catch(Exception e){
				e.printStackTrace();
			}
			
			return null;
		}
    	
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
		        for (int i=0; i<mGrupos.size(); i++) {
		        	// Entry order matters because the first matching state wins: the pressed,
		        	// focused and checked image comes before the empty state set, which is the
		        	// default.
		        	StateListDrawable sel = new StateListDrawable();
		        	sel.addState(new int[] {android.R.attr.state_pressed}, Funcoes.drawable_bitmap2Drawable(mctx, mGrupos.get(i).getImg_pressed()));
		        	sel.addState(new int[] {android.R.attr.state_focused}, Funcoes.drawable_bitmap2Drawable(mctx, mGrupos.get(i).getImg_pressed()));
		        	sel.addState(new int[] {android.R.attr.state_checked}, Funcoes.drawable_bitmap2Drawable(mctx, mGrupos.get(i).getImg_pressed()));
		        	sel.addState(new int[] {},Funcoes.drawable_bitmap2Drawable(mctx, mGrupos.get(i).getImg_nor()));
		        	RadioButton butDum = new RadioButton(mctx);
			        butDum.setButtonDrawable(sel);
			        butDum.setTag(mGrupos.get(i).getCodigo()); //Guarda o Codigo
			        // Each button is sized to its normal image, and its tag holds the group code.
			        RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(mGrupos.get(i).getImg_nor().getWidth(),mGrupos.get(i).getImg_nor().getHeight());
			        lp.setMargins(mMarginLeft, 0, 0, 0);
			        radGrupos.addView(butDum,lp);

			        
			        butDum.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							
							if(isChecked==true){							
								// A check that arrives while groups or families are loading clears
								// the family row. It waits while mLoadingGrupos is set, then is
								// dropped without changing the selection.
								if(mLoadingGrupos || mLoadingFam ){
									 radFamilias.removeAllViews(); //Limpa as Familias
									 while (mLoadingGrupos) {
										 try {
											 System.out.println("LoadingGrupos");
											Thread.sleep(500);
										}catch (InterruptedException e) {
											e.printStackTrace();
										}
			
									}									
									return;
								}
								
									
								mLastGrupoSel = buttonView.getTag().toString();
								
								// The pseudo-group opens the client search as request 7 instead of
								// loading families.
								if(mLastGrupoSel.equals("PESQCLIENTES")){
									mWaitResult = true;
									Intent it = Act_PesqClientes.getBaseIntent(mctx, false, mClienteOri);
									((Activity) mctx).startActivityForResult(it, 7);
								}else{
									new LoadFamilias().execute();
								}						
							}					
						}
					});
			        
			        
			        // Cleared before the first real group is checked below, so that check passes
			        // the listener's guard and starts LoadFamilias.
			        mLoadingGrupos = false;
			        
			        // With buttons PESQCLIENTES, A and B, the first pass skips PESQCLIENTES and
			        // the second checks A and records it; B then sees a non-empty mLastGrupoSel
			        // and stays unchecked.
			        if(mLastGrupoSel.trim().length()==0 && mGrupos.get(i).getCodigo().equals("PESQCLIENTES")==false){
			        	butDum.setChecked(true); //Seleciona o primeiro grupo
			        	mLastGrupoSel = mGrupos.get(i).getCodigo();
			        }
		        }
		        
		        
		    // Set only when a group was checked above, which started its family load; that load
		    // clears it. With the search group alone nothing is loading.
		    if(mLastGrupoSel.trim().length()>0) mLoadingFam = true;
			mGrupos.clear();
			mBusy = false;
		}
    	
    }
    
    
    //Carrega as familias de um determinado grupo
    private class LoadFamilias extends AsyncTask<Void, Void, Void>{
		
		private ArrayList<CodDesc> mFamilias = new ArrayList<CodDesc>();
				
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// mLoadingFam stays set until onPostExecute has built every family button.
			mLoadingFam = true;
			mBusy = true;
			
			radFamilias.removeAllViews();			
			// Reset so that the first family, or mSelFam, can be chosen afresh.
			mLastFamSel = "";
		}
		
		
		@Override
		protected Void doInBackground(Void... arg0) {
		
						
			try{
				dbe.open();				
				mFamilias = new ArrayList<CodDesc>();			

				// Families come only from clients with Diversos '1' in the checked group that this
				// user is configured for.
				Cursor csr = dbe.Database().rawQuery("Select " +
						"distinct TabFamCli.Codigo as Codigo, TabFamCli.Descricao as Descricao, TabFamCli.Img, TabFamCli.ImgHi From TabFamCli"
						+ " "
						+ "Inner Join Clientes on Clientes.Familia = TabFamCli.Codigo"
						+ " "
						+ "Inner Join UtilConfGeralCliDiv on UtilConfGeralCliDiv.Utilizador=? and UtilConfGeralCliDiv.Cliente = Clientes.Codigo"
						+ " "
						+ "Where Clientes.Diversos='1' and Clientes.Grupo=? Order By Descricao ", new String[]{MainMod.UtilizadorActivo.Utilizador,mLastGrupoSel});
			 
				while(csr.moveToNext()){				    	            	
					
					//Primeira Imagem
	            	byte[] image = csr.getBlob(csr.getColumnIndex("Img"));
	            	Bitmap img1 =BitmapFactory.decodeByteArray(image, 0, image.length);
		            				            	
		            byte[] image2 = csr.getBlob(csr.getColumnIndex("ImgHi"));
	            	Bitmap img2 =BitmapFactory.decodeByteArray(image2, 0, image2.length);
	            	
	            	mFamilias.add(new CodDesc(csr.getString(csr.getColumnIndex("Codigo")), csr.getString(csr.getColumnIndex("Descricao")), img1, img2, null));
	        	}
				csr.close();			
	
			}catch(Exception e){
				e.printStackTrace();
			}
			
			return null;
		}
    	
		
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
						
		    boolean hasEnt = false;
        	
			for (int i=0; i<mFamilias.size(); i++) {
				 
				StateListDrawable sel = new StateListDrawable();
		        sel.addState(new int[] {android.R.attr.state_pressed}, Funcoes.drawable_bitmap2Drawable(mctx, mFamilias.get(i).getImg_pressed()));
		        sel.addState(new int[] {android.R.attr.state_focused}, Funcoes.drawable_bitmap2Drawable(mctx, mFamilias.get(i).getImg_pressed()));
		        
		        sel.addState(new int[] {android.R.attr.state_checked}, Funcoes.drawable_bitmap2Drawable(mctx, mFamilias.get(i).getImg_pressed()));
		        sel.addState(new int[] {},Funcoes.drawable_bitmap2Drawable(mctx, mFamilias.get(i).getImg_nor()));
		        RadioButton butDum = new RadioButton(mctx);
			        butDum.setButtonDrawable(sel);
			        butDum.setTag(mFamilias.get(i).getCodigo());
			        RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(mFamilias.get(i).getImg_nor().getWidth(),mFamilias.get(i).getImg_nor().getHeight());
			        lp.setMargins(mMarginLeft, 0,0, 0);
			        radFamilias.addView(butDum,lp);
			        butDum.setOnClickListener(new View.OnClickListener() {					
						@Override
						public void onClick(View v) {							
							// Waits while families are still loading, then records the tapped
							// family and refreshes states, which reloads the tables.
							while (mLoadingFam){
								 try {
									 System.out.println("LoadingFam");
									 Thread.sleep(1000);
								}catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
														
							mLastFamSel=v.getTag().toString();
							new checkEstadosMesas().execute();
						}

					});
			        
			        // Checking a button in code does not fire its onClick, so the default family's
			        // tables are listed by the call after the loop.
			        if(msetFamilia==false){
				        if(mLastFamSel.trim().length()==0){		
				        	mLastFamSel=mFamilias.get(i).getCodigo();
				        	butDum.setChecked(true); //Seleciona a primeira familia
				        }
						
			        }else{					
						// This is the requested-family path. The requested family is checked and
						// remembered, the flag is consumed after the loop, and the table list is
						// loaded straight after the loop instead of refreshing states first.
						if (mFamilias.get(i).getCodigo().equals(mSelFam)){
							mLastFamSel=mSelFam;
							butDum.setChecked(true);							
						}
						hasEnt = true;
					}							            		        
		        
			}     
				// The flag is consumed by this one load.
				msetFamilia=false;
		        			
				mLoadingFam = false;
				
			// hasEnt is true only on the requested-family path with at least one family, and then
			// tables load without a refresh. If no family matched mSelFam, mLastFamSel stays empty
			// and the table query uses an empty family code.
			if(hasEnt){
				ActMesas();
			}else{
				// On the default path, or with no families, states are refreshed, and that refresh
				// then calls ActMesas.
				new checkEstadosMesas().execute();
			}
		    
			mFamilias.clear();
			mBusy = false;
			
		}
    	
    }

}
