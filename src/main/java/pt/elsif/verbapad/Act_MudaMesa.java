/*
 * Lets the user move the account of the client code passed in as "clienteori" to another client
 * code shown as a table, and returns the new code and description to the caller. Loading runs as a
 * chain of background tasks: LoadGrupos builds the group buttons and auto-checks the first real
 * group, whose listener starts LoadFamilias. LoadFamilias checks the first family and runs
 * checkEstadosMesas, which copies each table's description and image key from the web service into
 * Clientes before ActMesas fills the table list. A tapped table or a pick from the client search
 * starts mudaMesa, which asks the server for the move and finishes with the result; a scanned
 * barcode instead opens Act_DocAberto. The shared DB_Empresa is closed on each exit path, and
 * mWaitResult and mFinish tell onPause whether leaving the screen should end it.
 */
package pt.elsif.verbapad;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.util.ArrayList;

public class Act_MudaMesa extends Activity {

	/**
	 * True while a load, a state refresh or a table change runs; each task sets it at its start
	 * and clears it when done, but a failed move leaves it set.
	 */
	private boolean mBusy = false;
	/**
	 * Set from the start of LoadGrupos until its button loop begins; a group check seen while this
	 * or mLoadingFam is set starts no family load.
	 */
	private boolean mLoadingGrupos = false;
	/**
	 * Set from LoadFamilias.onPreExecute until its onPostExecute has built the buttons; family
	 * taps wait for it to clear.
	 */
	private boolean mLoadingFam = false;
	/**
	 * Code of the checked group; the family query filters on it and the table query takes it as
	 * its second argument.
	 */
	private String mLastGrupoSel = "";
	/**
	 * Code of the chosen family, the third argument of the table query; emptied at the start of
	 * each family load.
	 */
	private String mLastFamSel = "";
	private RadioGroup radGrupos;
	private RadioGroup radFamilias;
	private CT_ButListView mLvwMesas;
	/**
	 * Left margin in pixels given to every group and family button, computed from 3 dip in
	 * onCreate.
	 */
	private int mMarginLeft = 0;
	private CT_WindowTop ctw;
	/**
	 * Client code whose account is being moved, read from the "clienteori" extra.
	 */
	private String mClienteOri = "";
	private String mSelGrupo = "";
	/**
	 * Family to check when msetFamilia is set during a family load.
	 */
	private String mSelFam = "";
	private Button butCodBarrasCli;
	private Context mctx;
	private DB_Empresa dbe;
	private ServiceConnect msrv;
	/**
	 * When set, the next family load checks the family equal to mSelFam and lists tables without
	 * refreshing their states; that load clears it.
	 */
	private boolean msetFamilia = false;
	/**
	 * Set when the screen closes after a failed state refresh, so the onPause that follows does
	 * not close the database again.
	 */
	private boolean mFinish = false; 
	/**
	 * Set before another screen is opened or a move is sent, so onPause does not end this screen
	 * meanwhile; onActivityResult clears it.
	 */
	private boolean mWaitResult = false;

	// Se a janela sair sem estar a aguardar um resultado, fecha a empresa e termina
	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen any other way, for example with Home, closes the database and ends
		// the screen with RESULT_OK and no data.
		if (!mFinish && !mWaitResult){
			Funcoes.DbEmp_Close(dbe);
			setResult(RESULT_OK);
			finish();
		}
	}

	// Override botão de back
	@Override
	public void onBackPressed() {
		// Faz Cancela
		setResult(RESULT_CANCELED);
		// The database is not closed here; the onPause after finish closes it unless mFinish or
		// mWaitResult is set.
		finish();
	}

	/**
	 * Builds the intent that starts this screen; clienteori is the client code whose account will
	 * be moved.
	 */
	public static Intent getBaseIntent(Context ctx, String clienteori) {		
		Intent it = new Intent(ctx, Act_MudaMesa.class);
		it.putExtra("clienteori", clienteori);
		return it;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When this returns true, the rest of the setup is skipped.
		if (MainMod.SetActivityOrientation(this))
			return;
		mctx = this;
		// This helper is shared by LoadGrupos, LoadFamilias and checkEstadosMesas; VerCliCodBarras
		// opens its own.
		dbe = new DB_Empresa(mctx, MainMod.DB_EmpresaName);		

		mSelGrupo = "";
		mSelFam = "";

		setContentView(R.layout.act_selmesa);

		MainMod.SetActivityBackground(this);
		mClienteOri = getIntent().getStringExtra("clienteori");
		radGrupos = (RadioGroup) findViewById(R.id.radGrupos);
		radFamilias = (RadioGroup) findViewById(R.id.radFamilias);
		mLvwMesas = (CT_ButListView) findViewById(R.id.ctMesas);
		ctw = (CT_WindowTop) findViewById(R.id.ctWindowTop);
		butCodBarrasCli = (Button) findViewById(R.id.butCodBarrasCli);
		
		// Barcode lookup is offered only when Config_UsaCodBarrasCli is not 0; the button then
		// takes the list image size as its height.
		if (MainMod.Config_UsaCodBarrasCli == 0){
			butCodBarrasCli.setVisibility(View.GONE);
		}else{
			butCodBarrasCli.setHeight(MainMod.Config_LvwImageSize);
		}
		
		butCodBarrasCli.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Keeps this screen alive while the scanner is in front; the barcode comes back
				// through onActivityResult.
				mWaitResult = true;
				MainMod.Lanca_Scanner(mctx, "Clientes");
			}
		});
		
		ctw.initBase(Funcoes.bitmap_drawableToBitmap(mctx, R.drawable.appbar_cancel_48), "Mudança de Mesa", "Utilizador " + MainMod.UtilizadorActivo.Login, null, 0, false);

		mLvwMesas.setProgressDialog(false);
		mLastGrupoSel = "";
		// Vai buscar a margem esquerda
		mMarginLeft = Funcoes.getPixelFromDip(mctx, 3);

		mLvwMesas.setOnListImageClickListener(new CT_ButListView.OnListImageClickListener() {

			@Override
			public void onListImageClick(String codigo,
					String descricao, String tag, String imgKey) {
				// codigo is the table's client code and descricao the TempDesc text shown on it;
				// both are returned to the caller when the move succeeds.
				mWaitResult = true;
				new mudaMesa(mClienteOri, codigo, descricao).execute();
			}
		});

		// Carrega Grupos de Clientes
		new LoadGrupos().execute();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cleared first so that the next onPause ends this screen again; the table change below
		// keeps it set while it runs, as a tap on a table does.
		mWaitResult = false;
		if (resultCode == RESULT_OK){
			// Request 7 is the client search opened from the PESQCLIENTES group; its pick becomes
			// the target table just like a tapped one.
			if(requestCode == 7){
				mWaitResult = true;
				new mudaMesa(mClienteOri, data.getStringExtra("Codigo"), data.getStringExtra("Descricao")).execute();
			}
			else if(requestCode == 11){
				// Request 11 carries a barcode that is looked up as a client code. Any other
				// request, such as 4 from Act_DocAberto, only clears mWaitResult.
				new VerCliCodBarras(data.getStringExtra("barcode")).execute();
			}
		}
	}

	/**
	 * Fills the table list with the clients of the checked group and family that are configured
	 * for the active user, ordered by that user's Ordem and shown with the TempDesc and the ImgAux
	 * images last written by checkEstadosMesas. The strings before the query name the columns each
	 * list slot reads; the arguments fill the three ? in order: user, group, family.
	 */
	private void ActMesas() {
		mLvwMesas.LoadCtrls(
				"Codigo", // Codigo
				"Descricao", // SubDesc1
				"PoeCaption", // SubDesc2
				"Img", // SubDesc3
				"ImgHi", // SubDesc4
				"", // SubDesc5
				"", // SubDesc6
				"Clientes", // Imagens de fundo
				"Carregando Mesas", // Dialog
				// message
				MainMod.Config_LvwImageSize, // Image Width
				MainMod.Config_LvwImageSize, // Image Height
				"Select Clientes.Codigo, Clientes.TempDesc as Descricao, ImgAux.Img, ImgAux.ImgHi, 1 as PoeCaption"
						+ " From Clientes"
						+ " Inner Join ImgAux on ImgAux.Chave = Clientes.ImgUse"
						+ " Inner Join UtilConfGeralCliDiv on UtilConfGeralCliDiv.Utilizador=?"
						+ " and UtilConfGeralCliDiv.Cliente = Clientes.Codigo"
						+ " Where Clientes.Grupo=?"
						+ " and Clientes.Familia=?"
						+ "Order By UtilConfGeralCliDiv.Ordem  ",

						// Argumentos da query
						new String[] { MainMod.UtilizadorActivo.Utilizador,
				mLastGrupoSel, mLastFamSel}, "");
		// Cleared again by the list's load-finished callback.
		mBusy = true;		
		mLvwMesas.setOnLoadFinishedListener(new CT_ButListView.OnLoadListFinishedListener() {

			@Override
			public void onLoadFinished() {
				mBusy = false;	
			}
		});
	}

	/**
	 * Sends the move of mCliente's account to mNovoCliente to the server and, on success, hands
	 * the new code and description back to the caller.
	 */
	class mudaMesa extends AsyncTask<Void, Void, Void>{

		private String mNovoCliente = "";
		private String mNovoClienteDesc = "";
		private String mCliente = "";
		private String mLastErrorMsg = "";
		private ProgressDialog pgdial;
		
		mudaMesa(String cliente, String NovoCliente, String NovoClienteDesc){
			mNovoCliente = NovoCliente;
			mNovoClienteDesc = NovoClienteDesc;
			mCliente = cliente;		
		}
		
		@Override
		protected void onPreExecute() {
			// The dialog cannot be dismissed by the user; onPostExecute closes it.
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
			ServiceConnect mSrv = new ServiceConnect(mctx, MainMod.WS_ServerAddress);

			// Muda a Mesa
			if (mNovoCliente.trim().length() > 0){
				// A blank target code sends nothing and records no error, so onPostExecute
				// finishes as if the move had worked and returns the blank code.
				String result = mSrv.MudaMesa(mCliente, mNovoCliente);
				// The server signals failure with an "exp" prefix, and so does MudaMesa when the
				// connection or the call fails. The "exp_" part is stripped before the message is
				// shown.
				if (result.startsWith("exp")){
					mLastErrorMsg = result;
				}
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			pgdial.dismiss();
			// On failure the screen stays open with mBusy and mWaitResult still set, so another
			// table can be picked; for example "exp_X" is shown as "X".
			if (mLastErrorMsg.trim().length() > 0){
				Toast.makeText(mctx, mLastErrorMsg.replace("exp_","") , Toast.LENGTH_LONG).show();
			}else{
				mBusy = false;
				Intent it = new Intent();
				it.putExtra("cliente", mNovoCliente);
				it.putExtra("clientedesc", mNovoClienteDesc);
				// Closed before finish; since mWaitResult is set, the onPause that follows skips
				// its own close.
				Funcoes.DbEmp_Close(dbe);
				setResult(RESULT_OK, it);
				finish();
			}
		}
	}

	/**
	 * Refreshes every table's description and image key from the web service, then lists the
	 * tables; if the service fails, the whole screen closes.
	 */
	private class checkEstadosMesas extends AsyncTask<Void, Void, Boolean>{

		private boolean mErrorCheck = false;				

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mBusy = true;
		}
		@Override
		protected Boolean doInBackground(Void... params) {


			ServiceConnect msrv = new ServiceConnect(mctx, MainMod.WS_ServerAddress);
			String mLastEstadoMesas = msrv.GetListaEstadoCli();
			// Se o ws não estiver a correr ou falhou por qualquer outro motivo, termina sem sucesso
			if (mLastEstadoMesas.startsWith("exp_")){
				return false;
			}else {
				try{
					dbe.open();
					// divide por separador (multiRow)
					String[] mLastEstadoMesas_ML = mLastEstadoMesas.split("<@>");
					// For example "A;d1;k1<@>B;d2;k2<@>" gives two rows and a trailing empty piece
					// that is skipped; each row is read as code;description;image key, so it needs
					// at least three fields.
					for (int i = 0; i < mLastEstadoMesas_ML.length; i ++){
						if (mLastEstadoMesas_ML[i].trim().length() == 0)
							continue;
						String[] mLastEstadoMesas_Mesa = mLastEstadoMesas_ML[i].split(";");
						String mNroMesa = mLastEstadoMesas_Mesa[0];
						String desc = mLastEstadoMesas_Mesa[1];
						String imgUse = mLastEstadoMesas_Mesa[2];

						// Atualiza a desc. da mesa na Tab Mesas
						ContentValues upval = new ContentValues();
						upval.put("TempDesc", desc);
						upval.put("ImgUse", imgUse);
						// ActMesas joins ImgUse to ImgAux.Chave, so this picks the image each
						// table shows; a code absent from Clientes updates nothing.
						dbe.Database().update("Clientes", upval, "Codigo=?",
								new String[] {mNroMesa});
					}
				} catch (SQLException e) {
					// A database error stops the remaining rows but still counts as success, so
					// the list shows whatever was written.
					e.printStackTrace();
				}
				return true;
			}
		}

		@Override
		protected void onPostExecute(Boolean sucesso) {
			super.onPostExecute(sucesso);
			mBusy = false;
			if (sucesso){
				// Monta as Mesas
				ActMesas();
			}else{
				// Ocorreu um erro
				Toast.makeText(mctx, "Não foi possível verificar o estado das mesas.\r\nPor favor verifique o Serviço de Importação e tente novamente.", Toast.LENGTH_SHORT).show();					
				// Keeps the onPause caused by finish from closing the database a second time.
				mFinish = true;
				Funcoes.DbEmp_Close(dbe);
				finish();
			}
		}


	}

	/**
	 * Checks a scanned code against Clientes and, when found, opens Act_DocAberto for that client.
	 */
	private class VerCliCodBarras extends AsyncTask<Void, Void, Boolean>{
		private String mClienteCheck;
		private String mClienteDesc = "";
		private ProgressDialog pgDial;
		
		
		public VerCliCodBarras(String mCliente){
			mClienteCheck = mCliente;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pgDial = ProgressDialog.show(mctx, "Aguarde por Favor", "Identificando Cliente", true, false);
			
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean clienteValido = false;
			// Uses its own database helper, closed in finally, rather than the shared one.
			DB_Empresa dbe = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			try {
				dbe.open();
				Cursor cur = dbe.Database().rawQuery("Select Descricao, DescricaoOutra from Clientes Where Codigo=?", new String[] {mClienteCheck});
				if (cur.moveToNext()){
					// DescricaoOutra is used when not blank, otherwise Descricao; a null
					// DescricaoOutra throws here and is caught, leaving the client unidentified.
					if (cur.getString(cur.getColumnIndex("DescricaoOutra")).trim().length() > 0){
						mClienteDesc = cur.getString(cur.getColumnIndex("DescricaoOutra"));
					}else{
						mClienteDesc = cur.getString(cur.getColumnIndex("Descricao"));
					}
					clienteValido = true;
				}
				cur.close();
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}finally{
				if (dbe.Database().isOpen())
					dbe.Database().close();	
			}
			
			return clienteValido;
		}
		
		@Override
		protected void onPostExecute(Boolean sucesso) {
			super.onPostExecute(sucesso);
			pgDial.dismiss();
			if (sucesso == true){
				Intent it = Act_DocAberto.getBaseIntent(mctx, mClienteCheck, mClienteDesc, true);
				mWaitResult = true;
				// Request 4 keeps mWaitResult set while that screen is open; its result only
				// clears the flag.
				startActivityForResult(it, 4);
				
			}else{
				Toast.makeText(mctx, "O cliente não foi identificado!", Toast.LENGTH_LONG).show();
			}
			
		}
	}
	
	/**
	 * Builds one image radio button per client group and checks the first real group, which starts
	 * the family load through the button's listener.
	 */
	private class LoadGrupos extends AsyncTask<Void, Void, Void>{

		private ArrayList<CodDesc> mGrupos = new ArrayList<CodDesc>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mLoadingGrupos = true;
			mBusy = true;
			radGrupos.removeAllViews();
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Emptied so the auto-check in onPostExecute picks the first group again.
			mLastGrupoSel = "";

			try{
				dbe.open();
				// Vai buscar todos os grupos de clientes
				mGrupos = new ArrayList<CodDesc>();

				/*********************************
				 * Pesquisa de Clientes
				 *********************************/
				if (MainMod.Config_UsaFichasCli == 1) {
					// When Config_UsaFichasCli is 1 and ImgAux has a PESQCLIENTES row, a
					// client-search entry goes first; checking it opens the search screen instead
					// of loading families.
					Cursor curPesqClientes = dbe.Database().rawQuery(
							"Select Chave, Img, ImgHi from ImgAux Where Chave=?", 
							new String[] {"PESQCLIENTES"});
					if (curPesqClientes.moveToNext()) {
						byte[] img = curPesqClientes.getBlob(curPesqClientes
								.getColumnIndex("Img"));
						Bitmap img_nor = BitmapFactory.decodeByteArray(img, 0,
								img.length);

						byte[] imgHi = curPesqClientes.getBlob(curPesqClientes
								.getColumnIndex("ImgHi"));
						Bitmap img_selected = BitmapFactory.decodeByteArray(
								imgHi, 0, imgHi.length);

						CodDesc pesqClientes = new CodDesc(curPesqClientes
								.getString(curPesqClientes.getColumnIndex("Chave")),
								"Pesquisa de Clientes", img_nor, img_selected, null);

						mGrupos.add(pesqClientes);
					}
					curPesqClientes.close();
				}
				/********************
				 ** END - Pesquisa de Clientes
				 *********************/


				Cursor cur = dbe.Database().rawQuery(
						"Select distinct TabGrupoCli.Codigo as Codigo, TabGrupoCli.Descricao as Descricao, TabGrupoCli.Img, TabGrupoCli.ImgHi"
								+ " From TabGrupoCli"
								+ " Inner Join Clientes on Clientes.Grupo = TabGrupoCli.Codigo"
								+ " Inner Join UtilConfGeralCliDiv on UtilConfGeralCliDiv.Utilizador=?"
								+ " and UtilConfGeralCliDiv.Cliente = Clientes.Codigo"
								+ " Where Clientes.Diversos='1'"
								+ " Order By Descricao ",
								new String[] { MainMod.UtilizadorActivo.Utilizador });				
				// The query keeps each group, once, that holds at least one Diversos='1' client
				// configured for the active user, sorted by description.
				while (cur.moveToNext()) {
					// Buscar imagem
					byte[] img = cur.getBlob(cur.getColumnIndex("Img"));
					Bitmap img_nor = BitmapFactory.decodeByteArray(img, 0,
							img.length);
					byte[] imgHi = cur.getBlob(cur.getColumnIndex("ImgHi"));
					Bitmap img_selected = BitmapFactory.decodeByteArray(imgHi,
							0, imgHi.length);

					CodDesc codDesc = new CodDesc(cur.getString(cur.getColumnIndex("Codigo")),
							cur.getString(cur.getColumnIndex("Descricao")),
							img_nor, img_selected, null);
					mGrupos.add(codDesc);
				}
				cur.close();
			} catch(Exception e){
				// Any error, for example a null image blob, ends the read; the groups gathered so
				// far are still shown.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);			
			// Vai colocar todos os grupos na View
			for (int i = 0; i < mGrupos.size(); i ++){
				// Pressed, focused and checked show the highlighted image; the empty state set
				// matches every state, so it must stay last or it would hide the others.
				StateListDrawable res = new StateListDrawable();				
				res.addState(new int[] { android.R.attr.state_pressed}, Funcoes.drawable_bitmap2Drawable(mctx, mGrupos.get(i).getImg_pressed()));
				res.addState(new int[] { android.R.attr.state_focused }, Funcoes.drawable_bitmap2Drawable(mctx, mGrupos.get(i).getImg_pressed()));
				res.addState(new int[] { android.R.attr.state_checked }, Funcoes.drawable_bitmap2Drawable(mctx, mGrupos.get(i).getImg_pressed()));
				res.addState(new int[] { }, Funcoes.drawable_bitmap2Drawable(mctx, mGrupos.get(i).getImg_nor()));
				RadioButton rb = new RadioButton(mctx);
				rb.setButtonDrawable(res);
				rb.setTag(mGrupos.get(i).getCodigo());
				// Each button is sized to its normal image.
				RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(mGrupos.get(i).getImg_nor().getWidth(),mGrupos.get(i).getImg_nor().getHeight());
				lp.setMargins(mMarginLeft, 0, 0, 0);
				radGrupos.addView(rb, lp);
				rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Fires for the auto-check below as well as for user taps.
						if (isChecked){
							// With no load running, the group is taken and either the search opens
							// or its families load. While a family load still runs, a check only
							// clears the family buttons and loads nothing; the wait ends at once
							// because the loop has already cleared mLoadingGrupos.
							if (!mLoadingGrupos && !mLoadingFam){
								mLastGrupoSel = buttonView.getTag().toString();
								// Se a pesquisa de clientes mostra o ecra de pesquisa de clientes
								if (mLastGrupoSel.equals("PESQCLIENTES")){
									mWaitResult = true;
									Intent it = Act_PesqClientes.getBaseIntent(mctx, true, mClienteOri);
									((Activity) mctx).startActivityForResult(it, 7);

								}
								else{
									new LoadFamilias().execute();
								}
							}
							else{
								radFamilias.removeAllViews();
								while (mLoadingGrupos){
									System.out.println("LoadingGrupos");
									try {
										Thread.sleep(500);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
								
						}
					}
				});
				// Cleared before the auto-check so the listener treats it as a real selection and
				// starts LoadFamilias; with no groups the loop never runs and the flag stays set.
				mLoadingGrupos = false;
				// Se for o primeiro, desde logo escolhe o Primeiro
				// Se não houver o click só será despoletado quando se sair 
				// da janela e for escolhido outro click
				// Desde que não seja a pesquisa de clientes
				if (mLastGrupoSel.trim().length() == 0 && !mGrupos.get(i).getCodigo().equals("PESQCLIENTES")){
					// Only one group is auto-checked, since later groups fail the empty test; for
					// example PESQCLIENTES, G1, G2 checks G1.
					rb.setChecked(true);
					mLastGrupoSel = mGrupos.get(i).getCodigo();
				}
			}

			// Set while the family load that the auto-check started runs; LoadFamilias.onPostExecute
			// clears it. With no group auto-checked (e.g. only the client search) it stays false.
			mLoadingFam = mLastGrupoSel.trim().length() > 0;
			mGrupos.clear();

			mBusy = false;
		}
	}


	/**
	 * Builds the family buttons of the checked group, checks the first one and then lists its
	 * tables, normally after a state refresh.
	 */
	private class LoadFamilias extends AsyncTask<Void, Void, Void>{

		private ArrayList<CodDesc> mFamilias = new ArrayList<CodDesc>();
		

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// onPreExecute runs on the thread calling execute, so the flag is already set when
			// execute returns.
			mLoadingFam = true;
			mBusy = true;
			radFamilias.removeAllViews();
			mLastFamSel = "";

		}

		@Override
		protected Void doInBackground(Void... params) {

			try{
				dbe.open();
				// Vai buscar todas as famílias de clientes do grupo
				mFamilias = new ArrayList<CodDesc>();
				// Same filters as the group query, narrowed to the checked group.
				Cursor cur = dbe.Database().rawQuery(
						"Select distinct TabFamCli.Codigo as Codigo, TabFamCli.Descricao as Descricao, TabFamCli.Img, TabFamCli.ImgHi"
								+ " From TabFamCli"
								+ " Inner Join Clientes on Clientes.Familia = TabFamCli.Codigo"
								+ " Inner Join UtilConfGeralCliDiv on UtilConfGeralCliDiv.Utilizador=?"
								+ " and UtilConfGeralCliDiv.Cliente = Clientes.Codigo"
								+ " Where Clientes.Diversos='1'"
								+ " and Clientes.Grupo=?" + " Order By Descricao ",
								new String[] { MainMod.UtilizadorActivo.Utilizador,
										mLastGrupoSel });				
				while (cur.moveToNext()) {
					// Buscar imagem
					byte[] img = cur.getBlob(cur.getColumnIndex("Img"));
					Bitmap img_nor = BitmapFactory.decodeByteArray(img, 0,
							img.length);
					byte[] imgHi = cur.getBlob(cur.getColumnIndex("ImgHi"));
					Bitmap img_selected = BitmapFactory.decodeByteArray(imgHi,
							0, imgHi.length);

					CodDesc codDesc = new CodDesc(cur.getString(cur.getColumnIndex("Codigo")),
							cur.getString(cur.getColumnIndex("Descricao")),
							img_nor, img_selected, null);
					mFamilias.add(codDesc);
				}
				cur.close();
			} catch(Exception e){
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			boolean selecionouCliente = false;
			// Vai colocar todos os Familias na View
			for (int i = 0; i < mFamilias.size(); i ++){
				StateListDrawable res = new StateListDrawable();				
				res.addState(new int[] { android.R.attr.state_pressed}, Funcoes.drawable_bitmap2Drawable(mctx, mFamilias.get(i).getImg_pressed()));
				res.addState(new int[] { android.R.attr.state_focused }, Funcoes.drawable_bitmap2Drawable(mctx, mFamilias.get(i).getImg_pressed()));
				res.addState(new int[] { android.R.attr.state_checked }, Funcoes.drawable_bitmap2Drawable(mctx, mFamilias.get(i).getImg_pressed()));
				res.addState(new int[] { }, Funcoes.drawable_bitmap2Drawable(mctx, mFamilias.get(i).getImg_nor()));
				RadioButton rb = new RadioButton(mctx);
				rb.setButtonDrawable(res);
				rb.setTag(mFamilias.get(i).getCodigo());
				RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(mFamilias.get(i).getImg_nor().getWidth(),mFamilias.get(i).getImg_nor().getHeight());
				lp.setMargins(mMarginLeft, 0, 0, 0);
				radFamilias.addView(rb, lp);
				// setChecked fires no click listener, so the auto-checked family's tables come
				// from the call after this loop; a tap sets the family and refreshes table states
				// before listing.
				rb.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Aguarda que a outra thread termine o LoadFamilia

						while (mLoadingFam){
							System.out.println("LoadingFam");
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						mLastFamSel = v.getTag().toString();
						new checkEstadosMesas().execute();

					}
				});
				// Senão houve familia seleccionada
				if (!msetFamilia){
					// Se for o primeiro, desde logo escolhe o Primeiro
					// Se não houver o click só será despoletado quando se sair 
					// da janela e for escolhido outro click
					if (mLastFamSel.trim().length() == 0){
						// The first family becomes the selection; later ones fail the empty test
						// and stay unchecked.
						mLastFamSel = mFamilias.get(i).getCodigo();
						rb.setChecked(true);
					}	
				}
				else{
					// Cleared on the first family, so only that one is compared with mSelFam;
					// later families go through the branch above.
					msetFamilia = false;
					// Se este for o seleccionado que o indique
					if (mFamilias.get(i).getCodigo().equals(mSelFam)){
						rb.setChecked(true);
					}
					// Marks that tables can be listed straight away, without a state refresh.
					selecionouCliente = true;
				}
			}
			
			mLoadingFam = false;
			// With no families, mLastFamSel stays empty and the refresh still runs, so the table
			// query gets an empty family code.
			if (selecionouCliente)
				ActMesas();
			else
				new checkEstadosMesas().execute();

			mFamilias.clear();
			mBusy = false;
		}

	}

}
