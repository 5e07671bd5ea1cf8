/*
 * Closes all or part of a customer's open document, then prints it or reloads what is still open.
 * setImportaTabelas imports the open lines (Fechado=N), and PreparaCloseDoc reads them into mrecs
 * along with the customer's data, the payment list and the e-payment settings. On the list page
 * the user picks quantities, and each change makes CheckChangeTotais ask the web service for new
 * totals. The customer-data page validates the form, may ask for an RGPD choice, and runs
 * CloseDoc. After a close or a consultation slip, SetImportaDocFechado imports the closed
 * document, prints it as MainMod.UsaImpressora says, and calls setImportaTabelas again, which
 * finishes the screen once no open lines remain.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import pt.elsif.verbapad.CT_Esel.OnSelClickListener;
import pt.elsif.verbapad.CT_Valor.onValorChangedListener;
import pt.elsif.verbapad.Dlg_PesqTabelas.OnDialogResultListener;
import pt.elsif.verbapad.ImportaTabelas.ImportaFinishedListener;

public class Act_FechaDoc extends Activity
{
	/**
	 * Company database handle, opened by PreparaCloseDoc and fechaDocTalao and closed in onPause
	 * or onDestroy.
	 */
	private DB_Empresa dbe;
	
	/**
	 * Replaced on every import; its finish listener decides the next step (loading the lines, or
	 * printing and reloading).
	 */
	private ImportaTabelas importa;
	
	private ZPrinterLib zprinter; 
	/**
	 * Bluetooth printer address and model, read from settings in onCreate and passed to
	 * ImprimeDocs when UsaImpressora is 1.
	 */
	private String m_printeraddr;
	private int m_printermodel = 0;

	private CT_WindowTop ctw;
	
	private ViewFlipper vFlip;
	
	private ListView lvwSelProd;
	
	private EditText txtContribuinte, txtDeferencia, txtClienteDesc, txtMorada, txtLocal, txtCodPostal, txtObservacoes;
	private EditText txtPais;
	/**
	 * evalEntregou holds the amount the customer handed over; evalTroco shows the change worked
	 * out from it.
	 */
	private CT_Valor evalTroco, evalEntregou;
	private CT_Esel eselSujeitoPassivo, eselPagaComo;
	private ImageButton butDadosCli, butConsulta, butVoltar, butFechaDoc, butInverte, butPesqCodPostal, butPesqPais;
	private TextView tvTotalDoc_ProList, tvTotalDoc_DadosCli;
	
	private LinearLayout loMBWayTlm;
	private EditText txtMbWayTlm;
	/**
	 * Seconds allowed for an MB WAY payment, taken from the provider's column in
	 * ECU4_EPagamentos_Configura; used only to show the expected deadline.
	 */
	private int MBWay_Timeout_Pagamento_Secs=0;

	/**
	 * Where a touch on the product list started, recorded on ACTION_DOWN and compared on ACTION_UP
	 * to detect a swipe.
	 */
	private float initialX = 0, initialY = 0;
	/**
	 * Screen width in pixels; a swipe must cover at least a third of it horizontally to count.
	 */
	private int mScreenHSize = 0;
	/**
	 * Set while the amount-handed-over listener is adjusting values, so it is not re-entered if
	 * setting the value fires the listener again.
	 */
	private boolean onUpdateTroco = false;
	/**
	 * Open lines of the document; QuantSel is the quantity chosen for closing. It stays null until
	 * PreparaCloseDoc finishes, and that task replaces the whole list on each reload.
	 */
	private ArrayList<Lancamento> mrecs;
	/**
	 * Document total from the latest simulation; the change is computed against it.
	 */
	private double mTotalDoc = 0;
	private String mCliente = "", mClienteDesc="";
	
	/**
	 * Diversos flag of the customer row. When it is 0, name, tax number and country are locked,
	 * and the RGPD prompt may appear.
	 */
	private int mCliDiv = 1;
	/**
	 * RGPD classification of the customer; mSetRGPD marks a value chosen here that ActRGPD has not
	 * yet written to the local Clientes table.
	 */
	private int mCliRGPD = 0;
	private boolean mSetRGPD = false;
	
	private lvwSelProdAdapter madapter = null;
	private ServiceConnect srvConn;

	private ProgressDialog pgdial;

	/**
	 * AfectaCaixa of the VendaPronto movement type, "NA" until read; only "R+" shows the MB WAY
	 * phone field.
	 */
	private String mAfectaCaixa="NA";
	/**
	 * mTemEPagamentos is true when the e-payment configuration lists payment methods; mListaMBWay
	 * holds that list text, which is searched with contains.
	 */
	private boolean mTemEPagamentos = false;
	private String mListaMBWay = "";
	
	private Context mctx;

	/**
	 * onPause cancels and finishes the screen unless one of these flags is set, so exits made on
	 * purpose keep their RESULT_OK.
	 */
	private boolean mFinish = false;
	private boolean mWaitResult = false;

	private boolean zPrinterProcess = false;
	private ProgressDialog m_dialog;
	
	/**
	 * Set after a consultation slip, so the next print makes one copy instead of two; it is
	 * cleared once used.
	 */
	private boolean mTalao = false;
	
	@Override
	protected void onPause()
	{
		super.onPause();		

		// Leaving the screen any other way (another app, screen off) closes the database and
		// finishes with RESULT_CANCELED.
		if(!mFinish && !mWaitResult) {
			Funcoes.DbEmp_Close(dbe);
			setResult(RESULT_CANCELED);
			finish();
		}
		
	}

	@Override
	protected void onDestroy()
	{
		// A screen left with mFinish set still has the company DB its loaders opened; it closes here.
		Funcoes.DbEmp_Close(dbe);
		super.onDestroy();
	}

	/**
	 * Builds the intent this screen expects; onCreate reads the "cliente" and "clientedesc" extras
	 * back from it.
	 */
	public static Intent getBaseIntent(Context context, String pCliente, String pClienteDesc) {
        Intent intent = new Intent(context, Act_FechaDoc.class);
        intent.putExtra("cliente", pCliente);
        intent.putExtra("clientedesc", pClienteDesc);
		
        return intent;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// When SetActivityOrientation returns true, onCreate stops here without setting a layout
		// or starting any load.
		if(MainMod.SetActivityOrientation(this) == true) return;

		setContentView(R.layout.act_fechadoc);
		
		MainMod.SetActivityBackground(this);
		
		mctx = this;

		// Only constructed here; the background tasks open it when they need it.
		dbe = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
		
		DisplayMetrics dms = Funcoes.GetDisplayMetrics(this);
		mScreenHSize = dms.widthPixels;
		
		m_printeraddr = SaveSettings.getStringSetting(mctx, "zprinter", "");
		// parseInt throws if the stored model setting is not an integer.
		m_printermodel = Integer.parseInt(SaveSettings.getStringSetting(mctx, "model", "0"));

		Intent it = getIntent();
		// Without the extra, mCliente and mClienteDesc keep their defaults, and the import and
		// queries use those.
		if(it.hasExtra("cliente") == true)
		{
			mCliente = it.getStringExtra("cliente");
			mClienteDesc = it.getStringExtra("clientedesc");
		}

		ctw = (CT_WindowTop)findViewById(R.id.ctWindowTop);
		vFlip = (ViewFlipper)findViewById(R.id.vFlip);
		lvwSelProd = (ListView)findViewById(R.id.lvwSelProdutos);
		butConsulta = (ImageButton)findViewById(R.id.butConsulta);
		butInverte = (ImageButton)findViewById(R.id.butInverte);
		butDadosCli = (ImageButton)findViewById(R.id.butDadosCli);
		tvTotalDoc_ProList = (TextView)findViewById(R.id.tvTotalDoc_ProList);
		tvMbWayTempo = (TextView)findViewById(R.id.lblMbWayTempo);
		txtContribuinte = (EditText)findViewById(R.id.txtContribuinte);
		txtDeferencia = (EditText)findViewById(R.id.txtDeferencia);
		txtClienteDesc = (EditText)findViewById(R.id.txtClienteDesc);
		txtMorada = (EditText)findViewById(R.id.txtMorada);
		txtLocal = (EditText)findViewById(R.id.txtLocal);
		txtCodPostal = (EditText)findViewById(R.id.txtCodPostal);
		butPesqCodPostal = (ImageButton)findViewById(R.id.butPesqCodPostal);
		txtPais = (EditText)findViewById(R.id.txtPais);
		// TYPE_NULL keeps the soft keyboard from opening, so the country is normally filled
		// through the butPesqPais lookup.
		txtPais.setInputType(InputType.TYPE_NULL);
		butPesqPais = (ImageButton)findViewById(R.id.butPesqPais);
		txtObservacoes = (EditText)findViewById(R.id.txtObservacoes);
		eselSujeitoPassivo = (CT_Esel)findViewById(R.id.eselSujeitoPassivo);
		eselPagaComo = (CT_Esel)findViewById(R.id.eselPagaComo);
		butVoltar = (ImageButton)findViewById(R.id.butVoltar);
		butFechaDoc = (ImageButton)findViewById(R.id.butFechaDoc);
		evalTroco = (CT_Valor)findViewById(R.id.evalTroco);
		evalEntregou = (CT_Valor)findViewById(R.id.evalEntregou);
		evalTroco.setNumDec(MainMod.Config_CasaDec);
		evalEntregou.setNumDec(MainMod.Config_CasaDec);
		
		loMBWayTlm = (LinearLayout)findViewById(R.id.loMBWayTlm);
		txtMbWayTlm = (EditText)findViewById(R.id.txtMbWayTlm);
		txtMbWayTlm.setInputType(InputType.TYPE_CLASS_PHONE);
		
		// Users without the change-products permission cannot use the invert-all button.
		if(MainMod.UtilizadorActivo.VerbaPad_AltPro == 0)
			butInverte.setEnabled(false);
		
		// With e-payments configured, the phone field is enabled only when the chosen method's key
		// is found in mListaMBWay, and it then takes focus.
		eselPagaComo.setOnSelClickListener(new OnSelClickListener(){
			public void onSelClick()
			{
				
				if( mTemEPagamentos == true )
				{
					txtMbWayTlm.setEnabled(mListaMBWay.contains(eselPagaComo.getChave()) );
					if( txtMbWayTlm.isEnabled() )
						txtMbWayTlm.requestFocus();
				}
				
			}
        });

		// A horizontal swipe on the list works like the page buttons. For example, on a 1080 px
		// wide screen a move of 360 px or more counts. Right-to-left runs butDadosCli (customer
		// page, permissions allowing), and left-to-right leaves through backPress.
		lvwSelProd.setOnTouchListener(new OnTouchListener() {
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
		           
		           double movX = Math.abs(finalX - initialX);
		           double movY = Math.abs(finalY - initialY);

		           // A move that is mostly vertical is a scroll and is left alone.
		           if(movY > movX) return false;
		           if(movX < mScreenHSize / 3) {
		        	  return false;
		           }
		           
		           if(initialX > finalX){
		        	   butDadosCli.performClick();
		        	   try{
		        		   evalEntregou.requestFocus();
		        	   } catch(Exception ex) {}
		           } else {
		        	   backPress();
		           }
		           
		           break;
		         }
		        }
		        // Always returns false, so the ListView still handles the touch itself (scrolling,
		        // row clicks).
		        return false;
		    }
		});
		
		// Works out the change as amount handed over minus total. With a total of 12.50, handing
		// over 20 gives 7.50 change. Handing over 10 resets the amount to 12.50 and the change to
		// 0, so the amount never stays below the total.
		evalEntregou.setOnValorChangedListener(new onValorChangedListener() {
        	public void onValorChanged(View view){

        		if(onUpdateTroco == true) return;
        		
        		onUpdateTroco = true;

        		try 
        		{
        			double valtroco = evalEntregou.getValor() - mTotalDoc;
        			if(valtroco < 0) {
        				evalEntregou.setValor(mTotalDoc);
        				evalTroco.setValor(0);
        			} else {
        				evalTroco.setValor(valtroco);
        			}
        		}
        		catch (Exception e) { e.printStackTrace(); }

        		onUpdateTroco = false;
        	}
		});
		
		tvTotalDoc_DadosCli = (TextView)findViewById(R.id.tvTotalDoc_DadosCli);
		
		// Opens the customer-data page only if the user may close documents and at least one line
		// has a chosen quantity.
		butDadosCli.setOnClickListener(new OnClickListener(){
			public void onClick(View v)
			{

				if(MainMod.UtilizadorActivo.VerbaPad_FechaDoc == 0) {
					Toast tst = Toast.makeText(mctx, "As configurações do utilizador atual não permitem o encerramento de documentos!", Toast.LENGTH_LONG);
					tst.show();
					return;
				}

				// Quantities are never negative (the row buttons clamp at 0), so a sum of 0 means
				// nothing was selected.
				double totprods = 0;
				for(int i=0; i<mrecs.size(); i++){
					totprods += mrecs.get(i).QuantSel;
				}
				
				if(totprods == 0) {
					Toast tst = Toast.makeText(mctx, "Não assinalou produtos para encerrar!", Toast.LENGTH_SHORT);
					tst.show();
					return;
				}
				
            	// The ViewFlipper's second child is the customer-data page; butVoltar and a
            	// successful CloseDoc flip back.
            	vFlip.showNext();
            	
            	evalEntregou.requestFocus();
            }
        });
		
		butVoltar.setOnClickListener(new OnClickListener(){
			public void onClick(View v)
			{
            	vFlip.showPrevious();
            }
        });
		
		// Checks the required fields and gathers one line per missing field for a single alert.
		// The bValid guard means only the first failing field gets focus.
		butFechaDoc.setOnClickListener(new OnClickListener(){
			public void onClick(View v)
			{
				if(MainMod.UtilizadorActivo.VerbaPad_FechaDoc == 0) {
					Toast tst = Toast.makeText(mctx, "As configurações do utilizador atual não permitem o encerramento de documentos!", Toast.LENGTH_LONG);
					tst.show();
					return;
				}
				
				boolean bValid = true;
				StringBuilder sbErros = new StringBuilder();
				
		 		if(isTxtVazio(txtContribuinte, sbErros, "Número de contribuinte") == true) {
					txtContribuinte.requestFocus();
		    		bValid = false;
		    	}
				if(isTxtVazio(txtClienteDesc, sbErros, "Nome do cliente") == true) {
					if(bValid == true) txtClienteDesc.requestFocus();
		    		bValid = false;
		    	}
				if(isTxtVazio(txtMorada, sbErros, "Morada do cliente") == true) {
					if(bValid == true) txtMorada.requestFocus();
		    		bValid = false;
		    	}
		 		if(isTxtVazio(txtLocal, sbErros, "Localidade") == true) {
					if(bValid == true) txtLocal.requestFocus();
		    		bValid = false;
		    	}
		 		if(isTxtVazio(txtCodPostal, sbErros, "Código postal") == true) {
		 			if(bValid == true) txtCodPostal.requestFocus();
		    		bValid = false;
		    	}
		 		if(isTxtVazio(txtPais, sbErros, "País") == true) {
		 			if(bValid == true) txtPais.requestFocus();
		    		bValid = false;
		    	}
		 		
		 	    	 // The phone number is required only when e-payments exist, the sale type
		 	    	 // affects the till as "R+", and the field is enabled for the chosen method.
		 	    	 if(    mTemEPagamentos == true     		   
		 	    		 &&   mAfectaCaixa.equals("R+")
		 	    		 && txtMbWayTlm.isEnabled() 
		 	    	   ) {
		 	    		if(isTxtVazio(txtMbWayTlm, sbErros, "N.º Telemóvel") == true) {
		 	    			if(bValid == true) txtMbWayTlm.requestFocus();
			 	    		bValid = false;
		 	    		}
		 	    		
		 	    		if(bValid)
		 	    		{
		 	    			// Checked only when every earlier field passed; fewer than 9
		 	    			// characters after trimming is rejected.
		 	    			if(txtMbWayTlm.getText().toString().trim().length() < 9)
		 	    			{
			 	    			if(sbErros.length() > 0) sbErros.append("\n");
					 	    	sbErros.append("O número de Telefone não é válido");
			 	    			if(bValid == true) txtMbWayTlm.requestFocus();
			 	    			bValid = false;
		 	    			}
		 	    		}
		 	    		
		 	    	 }
		 	     
		 		// Returns an empty string when the tax number is valid for the country, and
		 		// otherwise a message the user may accept (Continuar) or act on (Voltar).
		 		String mValidaContrib = Funcoes.ValidaContribuinte(txtPais.getText().toString(), txtContribuinte.getText().toString());

		 		if(bValid == false)
		 		{
		 			Alert msg = new Alert(mctx);
					msg.ShowInfoAlert("Não é possível continuar", "Verifique o preenchimento dos seguintes campos:" + "\n" + sbErros.toString(), "Voltar");
		 		} else {

		 			if(mValidaContrib.equals("") == false) {
		 				Alert msg = new Alert(mctx); 
		 				msg.setOnRetAlertListener(new Alert.RetAlertListener(){
		 					public void RetAlert(Context ctx, int dst, String cod, String desc, String pars){

		 						if(dst == 1){
		 							FechaDocumento_CheckRGPD();
		 						} else {
		 							txtContribuinte.requestFocus();
		 						}

		 					}
		 				});
		 				msg.Show2ButtonAlert("Validação de Contribuintes", "O contribuinte indicado não é válido\r\n" + mValidaContrib, "Continuar", "Voltar");
		 			} else {
		 				FechaDocumento_CheckRGPD();
		 			}
		 		}
		 		
            }
        });
		
		// Issues a consultation slip for the selected lines. It needs the permission and a slip
		// movement type (GuiaTransp); without that type only a toast appears and nothing is asked.
		butConsulta.setOnClickListener(new OnClickListener(){
			public void onClick(View v)
			{
				if(MainMod.UtilizadorActivo.VerbaPad_ImpConsulta == 0){
					Toast tst = Toast.makeText(mctx, "As configurações do utilizador não permitem a emissão de documentos de consulta!", Toast.LENGTH_LONG);
					tst.show();
					return;
				}
				
				Alert msg = new Alert(mctx);
        		msg.setIcon(R.drawable.unknown_64);
        		msg.setOnRetAlertListener(new Alert.RetAlertListener(){
        			public void RetAlert(Context ctx, int dst, String cod, String desc, String pars){

        				if(dst == 1){
        					new fechaDocTalao().execute();
        				}

        			}
        		});
        		if(MainMod.UtilizadorActivo.GuiaTransp.trim().isEmpty() == false) {
        			msg.Show2ButtonAlert("Emissão de consulta de mesa", "Confirma a emissão do talão?", "Ok", "Cancelar");
        		} else {
        			Toast tst = Toast.makeText(mctx, "Não tem o tipo de movimento para emissão de talões definido nas Configurações do Utilizador!", Toast.LENGTH_SHORT);
        			tst.show();
        		}
        		
            }
        });
		
		// Toggles every line at once, based on the first line. If its QuantSel is 0, all lines get
		// their full Quant; otherwise all go to 0. Totals are then simulated again.
		butInverte.setOnClickListener(new OnClickListener(){
			public void onClick(View v)
			{
				if(mrecs == null) return;
				if(mrecs.size() == 0) return;
				
				boolean mTodos = mrecs.get(0).QuantSel == 0;

				for(int i=0; i<mrecs.size(); i++){
					if(mTodos == true)
						mrecs.get(i).QuantSel = mrecs.get(i).Quant;
					else mrecs.get(i).QuantSel = 0;
				}
				madapter.notifyDataSetChanged();

        		new CheckChangeTotais().execute();
			
            }
        });
		
		// Country lookup in TabPais of the company database; only the chosen ID is written back.
		butPesqPais.setOnClickListener(new OnClickListener() {
			public void onClick(View	arg0) {

				Dlg_PesqTabelas dlg = new Dlg_PesqTabelas(mctx, R.style.DialogStyle, "TabPais", false, "Pesquisa de País", txtPais.getText().toString(), MainMod.DB_EmpresaName);
				dlg.setOnDialogResultListener(new OnDialogResultListener(){
					public void onDialogDismiss(boolean OK, String ID, String desc) {
						if(OK){
							txtPais.setText(ID);
						}
					}
				});
				dlg.show();
				
			}
		});

		// Postal-code lookup in v_TabPostal of the configuration database; the code fills
		// txtCodPostal and the description fills txtLocal.
		butPesqCodPostal.setOnClickListener(new OnClickListener() {
			public void onClick(View	arg0) {

				Dlg_PesqTabelas dlg = new Dlg_PesqTabelas(mctx, R.style.DialogStyle, "v_TabPostal", true, "Pesquisa de Códigos Postais", txtCodPostal.getText().toString(), "VerbaPadConfig.db");
				dlg.setOnDialogResultListener(new OnDialogResultListener(){
					public void onDialogDismiss(boolean OK, String ID, String desc) {
						if(OK){
							txtCodPostal.setText(ID);
							txtLocal.setText(desc);
						}
					}
				});
				dlg.show();
				
			}
		});
		
		//-------BASE-------
		ctw.initBase(Funcoes.bitmap_drawableToBitmap(getResources().getDrawable(R.drawable.appbar_cancel_48)), "Encerramento do Documento", mClienteDesc, null, 0, false);
		
		//-------Fill Eselects-------
		eselSujeitoPassivo.setLista("0:Não;1:Sim;");
		
		// Starts the load chain; the list, customer fields and payment selector are filled only
		// after the import finishes.
		setImportaTabelas();
		
	}

	/**
	 * Reached only after validation, and after the RGPD prompt when one was shown.
	 */
	private void setCloseDoc()
	{
		
		new CloseDoc().execute();

	}

	/**
	 * Closes the document on the server. onPreExecute copies the form on the UI thread,
	 * doInBackground validates the postal code and calls FechaDocCli2, and onPostExecute reports
	 * the outcome or moves on to importing the closed document.
	 */
	private class CloseDoc extends AsyncTask<Void, Void, Boolean>
	{

		/**
		 * mRet holds the failure text; mTipo, mNumero and mData come from a successful reply.
		 */
		private String mRet="", mTipo="", mNumero="", mData="";

		private String mFechaCliDesc = "", mFechaMorada="", mFechaLocal="", mFechaCodPostal="", mFechaDefere="", mFechaContrib="",
				mFechaLocalCarga="", mFechaLocalDescarga="", mFechaPais="", mFechaPagaComo="", mFechaObs="", mFechaSujPass="";
		private double mFechaEntregou = 0;
		private String mMbWayTlm = "";

		protected void onPreExecute()
		{
			super.onPreExecute();

			mFechaCliDesc =	txtClienteDesc.getText().toString();		
		    mFechaMorada = txtMorada.getText().toString();
		    mFechaLocal = txtLocal.getText().toString();
		    mFechaCodPostal = txtCodPostal.getText().toString();
		    mFechaDefere = txtDeferencia.getText().toString();
		    mFechaContrib = txtContribuinte.getText().toString();
		    mFechaLocalCarga = "";
		    mFechaLocalDescarga = "";
		    mFechaPais = txtPais.getText().toString();
		    mFechaPagaComo = eselPagaComo.getChave();
		    mFechaObs = txtObservacoes.getText().toString();
		    mFechaSujPass = eselSujeitoPassivo.getChave();
		    mFechaEntregou = evalEntregou.getValor();
		    
		    // The phone is sent only when the field is enabled for the chosen payment method.
		    mMbWayTlm = "";
		    if( txtMbWayTlm.isEnabled() )
		    	mMbWayTlm = txtMbWayTlm.getText().toString();
			
		    if(    mTemEPagamentos == true     		   // há listagem para CARTÃO MB WAY ?
		    	 &&   mAfectaCaixa.equals("R+")   	   // que Afeta caixa como Entrada ?
		    	 && mMbWayTlm.trim().length() > 0 	   // inseriu o Telemóvel ?
		      ) {
		    	setProgressDialog("Aguarde por favor", "Aguardando Pagamento.\nEncerrando o Documento.");

		    	// Shows the payment deadline as now plus the provider timeout; with 120 s set at
		    	// 14:05:00 the label reads 14:07:00.
		    	GregorianCalendar CalTimeOut = Funcoes.gregoriancalendar_DateAdd("s", MBWay_Timeout_Pagamento_Secs, Funcoes.gregoriancalendar_FromTime(Funcoes.string_getCurrentTime("HH:mm:ss")));
		    	tvMbWayTempo.setText(Funcoes.string_getCalendarDate(CalTimeOut, "HH:mm:ss"));
		    } else {
		    	setProgressDialog("Aguarde por favor", "Encerrando o Documento.");
		    }
			
			// Created lazily and shared with CheckChangeTotais, which creates it the same way.
			if(srvConn == null)
				srvConn = new ServiceConnect(mctx, MainMod.WS_ServerAddress);
		}
		
		protected Boolean doInBackground(Void...params)
		{

			//***** Valida Código Postal *****
			if(srvConn.ValidaCodPost(MainMod.WS_SQLServer,
			                         MainMod.WS_SQLDataBase,
			                         MainMod.WS_SQLLogin,
			                         MainMod.WS_SQLPwd,
			                         mFechaCodPostal) == false)
			{
				mRet = "Código Postal Inválido!";
				return false;
			}

			// One entry "N<NumRegisto>:<quantity>;" per line with a nonzero chosen quantity,
			// formatted with Config_CasaDecQuant decimals. Lines set to 0 are left out here.
			StringBuilder sb = new StringBuilder();

			for(int i=0; i<mrecs.size(); i++)
			{
				if(mrecs.get(i).QuantSel != 0)
				{
					sb.append("N").append(mrecs.get(i).NumRegisto).append(":").append(Funcoes.string_FDNumHash(mrecs.get(i).QuantSel, MainMod.Config_CasaDecQuant)).append(";");
				}
			}
			
			if(sb.toString().length() == 0)
			{
				mRet = "Não assinalou produtos para encerrar!";
				return false;
			}
			
			// The VendaPronto movement type is used, and the customer code fills both the customer
			// and document arguments. The RGPD flag and value from FechaDocumento_CheckRGPD go
			// with the request.
			String mResult = srvConn.FechaDocCli2(MainMod.WS_SQLServer,
									              MainMod.WS_SQLDataBase,
									              MainMod.WS_SQLLogin,
									              MainMod.WS_SQLPwd,
									              "System.ComponentModel;",
									              MainMod.UtilizadorActivo.VendaPronto, //TipoMov,
									              MainMod.UtilizadorActivo.Utilizador,
									              mCliente,
									              mCliente, //Documento,
									              mFechaCliDesc,
									              mFechaMorada,
									              mFechaLocal,
									              mFechaCodPostal,
									              mFechaDefere,
									              mFechaContrib,
									              mFechaLocalCarga,
									              mFechaLocalDescarga,
									              mFechaPais,
									              mFechaPagaComo,
									              mFechaEntregou,
									              mFechaObs,
									              sb.toString(),
									              mFechaSujPass,
									              mSetRGPD,
									              mCliRGPD,
									              mMbWayTlm);
			

			// Replies starting with "exp_" are server errors; the prefix is removed before the
			// text is shown.
			if(mResult.startsWith("exp_") == true)
			{
				mRet = mResult;
				return false;
			}
			
			// A successful reply is split as type;number and an optional date. With fewer than two
			// parts the fields stay empty and the task still reports success.
			String[] arr = mResult.split(";");
			if(arr.length >= 2)
			{
				mTipo = arr[0];
				mNumero = arr[1];
				mData = arr.length > 2 ? arr[2] : "";
			}
			
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
			
			pgdial.dismiss();
			
			// On failure the MB WAY deadline label is reset and the server's message is shown; the
			// screen stays on the customer page.
			if(mRet.trim().length() != 0) {
				if(result == false)
				{
					String s = mRet.replace("exp_", "");
					tvMbWayTempo.setText( "--:--:--" );
					Alert msg = new Alert(mctx);
		    		msg.ShowInfoAlert("Não foi possível encerrar o documento:", s, "Ok");
					return;
				} else {
					Toast tst = Toast.makeText(mctx, mRet, Toast.LENGTH_LONG);
					tst.show();
				}
			}
			
			
			// Back to the list page, then the closed document is imported for printing and the
			// open lines are reloaded.
			if(result == true) {
				vFlip.showPrevious();
				SetImportaDocFechado(mCliente, mTipo, mNumero, mData);
			}
			
		}
		
	}

	/**
	 * Asks for an RGPD classification only when the customer has none (0), is not a Diversos
	 * customer (0), and the configuration requires it on invoices. Cancel stops the close.
	 */
	private void FechaDocumento_CheckRGPD()
	{
		if(mCliRGPD == 0 && mCliDiv == 0 && MainMod.Config_ClassificaRGPD_FT == 1)
		{
	 		Alert msg = new Alert(mctx);
			msg.setOnRetAlertListener(new Alert.RetAlertListener(){
	    		public void RetAlert(Context ctx, int dst, String cod, String desc, String pars){
	    			if(dst == 1) {
	    				mSetRGPD = true;
	    				// The choice is flagged so ActRGPD writes it locally on the next database
	    				// open, after the server call has already received it. Integer.valueOf
	    				// throws if the code is not numeric.
	    				mCliRGPD = Integer.valueOf(cod);
	    				setCloseDoc();
	    			}
	    		}
			});
			msg.ShowSingleSelDialog("Autorização de tratamento de dados - RGPD", "Ok", "Cancelar", MainMod.Lista_RGPD_Fichas, "0");		
		} else setCloseDoc();
	}

	/**
	 * Returns true when the trimmed text is empty, adding the field label to sbErros on a new line
	 * after any earlier label.
	 */
	private boolean isTxtVazio(TextView txt, StringBuilder sbErros, String verbapad_campo)
	{
		if(txt.getText().toString().trim().length() == 0)
		{
			if(sbErros.length() > 0)
			{
				sbErros.append("\n").append(verbapad_campo);
			}
			else
			{
				sbErros.append(verbapad_campo);
			}
			return true;
		}

		return false;
	}

	/**
	 * Imports the customer's still-open lines (Fechado=N) as MovProduto. It runs at start and
	 * after every close or slip, so the list always reflects what is left open.
	 */
	private void setImportaTabelas()
	{
		importa = new ImportaTabelas();
		importa.Ctx = mctx;
		importa.ListaPars = "Cliente=" + mCliente + ";Fechado=N";
		importa.ListaTabelas = "MovProduto";
		importa.setOnImportaFinishedListener(new ImportaFinishedListener(){
			// Runs whether or not the import succeeded; PreparaCloseDoc then reads whatever the
			// local tables hold.
			public void onImportaFinished(boolean sucesso, String errodata){
				
				//-------Carrega Array DB em Lista mrecs-------
				new PreparaCloseDoc().execute();
				
			}
		});
		importa.execute();
	}
	
	/**
	 * Shows the MB WAY payment deadline; it is reset to "--:--:--" when a close fails.
	 */
	private TextView tvMbWayTempo;
	/**
	 * Loads lines, customer data and payment settings in the background and fills the form in
	 * onPostExecute. It also writes the shared fields mCliDiv, mCliRGPD, mTemEPagamentos,
	 * mListaMBWay, mAfectaCaixa and MBWay_Timeout_Pagamento_Secs from the background thread.
	 */
	private class PreparaCloseDoc extends AsyncTask<Void, Void, Void>
	{

		/**
		 * Customer row values, held here until onPostExecute copies them into the form on the UI
		 * thread.
		 */
		private String mContribuinte="", mDeferencia="", mClienteDesc="", mMorada="", mLocal="", mCodPostal="";
		
		private String mPais="", mPagaComo="";
		private int mSujPass = 0;
		
		/**
		 * When the selector already has a list (mListaPagaComoAct not null), the PagaComo table is
		 * not read again, so the payment list loads once per screen.
		 */
		private StringBuilder mListaPagaComo;
		private String mListaPagaComoAct;
		// Filled in the background; it replaces mrecs on the UI thread, where the adapter reads it.
		private ArrayList<Lancamento> mLista;

		protected void onPreExecute()
		{
			super.onPreExecute();
			setProgressDialog("Aguarde por favor", "Carregando lançamentos...");
			
			mListaPagaComoAct = eselPagaComo.getLista();
		}
		
		protected Void doInBackground(Void...params)
		{

			try {

				mLista = new ArrayList<Lancamento>();

				Cursor c = null;
				try {
					dbe.open();

					// Writes any pending RGPD choice before the Clientes row is read below, so the
					// reload sees the new value.
					ActRGPD(dbe);
					
					// The imported MovProduto sits in the transfer database, attached as Transf;
					// Produtos comes from the company database.
					dbe.AttachDatabase(MainMod.DB_TransfName, "Transf");

					// The inner join drops any line whose product code is missing from Produtos,
					// and the order follows NumRegisto.
					c = dbe.Database().rawQuery(  "Select MovProduto.NumRegisto, " +
							"MovProduto.Codigo, " +
							"MovProduto.Descricao, " +
							"MovProduto.ObsLinha, " +
							"MovProduto.QuantNormal, " +
							"Produtos.Foto, " +
							"Produtos.ControloRef, " +
							"MovProduto.TotalLinha, " +
							"MovProduto.LancadoObs, " +
							"MovProduto.Identifica, " +
							"MovProduto.IdentificaProPrinc " +  
							" From Transf.MovProduto as MovProduto " +
							"Inner Join Produtos on Produtos.Codigo = MovProduto.Codigo " +
							"Order By MovProduto.NumRegisto ", null);

					while(c.moveToNext()) 
					{

						byte[] mBLOBImg = c.getBlob(c.getColumnIndex("Foto"));
						// A product without a photo (or with one that does not decode) gets no image.
						Bitmap mImg = mBLOBImg == null ? null : BitmapFactory.decodeByteArray(mBLOBImg, 0, mBLOBImg.length);  

						//Image
						Bitmap mProImg = null;

						// Scaled in whole steps of 120 px, each step adding a tenth of the base size
						int imgsize = (int)(120 * ((MainMod.Config_LvwImageSize / 120) / 10.0 + 1));
						if(mImg != null) mProImg = Bitmap.createScaledBitmap(mImg, imgsize, imgsize, false);

						Lancamento rec = new Lancamento(c.getInt(c.getColumnIndex("NumRegisto")),
								c.getString(c.getColumnIndex("Codigo")),
								c.getString(c.getColumnIndex("Descricao")),
								c.getDouble(c.getColumnIndex("QuantNormal")),
								c.getDouble(c.getColumnIndex("TotalLinha")),
								c.getString(c.getColumnIndex("ObsLinha")),
								mProImg,
								c.getInt(c.getColumnIndex("LancadoObs")),
								c.getString(c.getColumnIndex("Identifica")),
								c.getString(c.getColumnIndex("IdentificaProPrinc")),
								c.getDouble(c.getColumnIndex("QuantNormal")),
								c.getInt(c.getColumnIndex("ControloRef")));

						mLista.add(rec);

					}
					c.close(); c = null;

					//-------Carrega Dados Biográficos cliente - Comuns Empresa-------
					c = dbe.Database().rawQuery("Select Contribuinte, Deferencia, Codigo, Descricao, Morada, Local, CodPost, Pais, SujeitoPassivo, PagaComo, Diversos, RGPD from Clientes Where Codigo=?", new String[] { mCliente });
					// If the customer row is missing, the form fields stay empty while mCliDiv and
					// mCliRGPD keep their earlier values.
					if(c.moveToNext())
					{
						mContribuinte = c.getString(c.getColumnIndex("Contribuinte"));
						mDeferencia = c.getString(c.getColumnIndex("Deferencia"));
						mClienteDesc = c.getString(c.getColumnIndex("Descricao"));
						mMorada = c.getString(c.getColumnIndex("Morada"));
						mLocal = c.getString(c.getColumnIndex("Local"));
						mCodPostal = c.getString(c.getColumnIndex("CodPost"));
						mPais = c.getString(c.getColumnIndex("Pais"));
						mSujPass = c.getInt(c.getColumnIndex("SujeitoPassivo"));
						mPagaComo = c.getString(c.getColumnIndex("PagaComo"));
						
						mCliDiv = c.getInt(c.getColumnIndex("Diversos"));
						mCliRGPD = c.getInt(c.getColumnIndex("RGPD"));
					}
					c.close(); c = null;

					if(mListaPagaComoAct == null) {
						//-------Carrega Lista PagamentoCom-------
						mListaPagaComo = new StringBuilder();

						c = dbe.Database().rawQuery("Select Codigo, Descricao from PagaComo Order By Descricao", null);
						while(c.moveToNext()) 
						{
							
							// Builds "Codigo:Descricao;" entries, the same list format as the
							// "0:Não;1:Sim;" list given to eselSujeitoPassivo.
							mListaPagaComo.append( c.getString(c.getColumnIndex("Codigo")) ).append(":").append( c.getString(c.getColumnIndex("Descricao")) ).append(";");
						
						}
						c.close(); c = null;
						
					}
					
			    	// E-payment state is reset on every reload, so a configuration removed on the
			    	// server disables the phone field.
			    	mTemEPagamentos = false;
			    	mListaMBWay = "";
					c = dbe.Database().rawQuery("Select Lista_PagaComo, Provider, Payment_Timeout_Secs_SIBS, Payment_Timeout_Secs_IFTP  from Transf.ECU4_EPagamentos_Configura", null);
					if(c.moveToNext())
					{
						mListaMBWay = c.getString(c.getColumnIndex("Lista_PagaComo"));
						if(mListaMBWay == null) mListaMBWay = ""; // <=== Sem opção de PagaComo selecionada
						if(mListaMBWay.trim().length() > 0)
							mTemEPagamentos = true;      
						if(mTemEPagamentos == true) {
							int l_Provider = c.getInt(c.getColumnIndex("Provider"));
							// Provider 1 reads the SIBS timeout and 2 the IFTP timeout; any other
							// value keeps the previous timeout.
							if( l_Provider == 1 ) // SIBS
								MBWay_Timeout_Pagamento_Secs = c.getInt(c.getColumnIndex("Payment_Timeout_Secs_SIBS"));
							else
							if( l_Provider == 2 ) // IFTP
								MBWay_Timeout_Pagamento_Secs = c.getInt(c.getColumnIndex("Payment_Timeout_Secs_IFTP"));
						}
					}
					c.close(); c = null;

					if(mTemEPagamentos == true)
					{
						// Read only when e-payments exist; with no matching row, mAfectaCaixa
						// keeps its earlier value ("NA" on first load).
						c = dbe.Database().rawQuery("Select AfectaCaixa from TabTipoMov Where Codigo=?", new String[] { MainMod.UtilizadorActivo.VendaPronto });
						if(c.moveToNext())
						{
							mAfectaCaixa = c.getString(c.getColumnIndex("AfectaCaixa"));
						}
						c.close(); c = null;
					}
					

					dbe.ExecSQL("Detach Transf");

				}
				catch (SQLException sqle) {
					sqle.printStackTrace(); 
				}

			}
			catch(Throwable th)
			{
				throw th;
			}
	        
	        return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			
			pgdial.dismiss();
			// Switches to the new list on the UI thread, where the adapter reads it.
			mrecs = mLista;

			txtContribuinte.setText(mContribuinte);
			txtDeferencia.setText(mDeferencia);
			txtClienteDesc.setText(mClienteDesc);
			txtMorada.setText(mMorada);
			txtLocal.setText(mLocal);
			txtCodPostal.setText(mCodPostal);
			txtPais.setText(mPais);
			eselSujeitoPassivo.setChave(String.valueOf(mSujPass));
			
			// Diversos customers (non-zero) may have their name, tax number and country edited;
			// others are locked to the stored data.
			if(mCliDiv == 0) {
				txtClienteDesc.setEnabled(false);
				txtContribuinte.setEnabled(false);
				txtPais.setEnabled(false);
			} else {
				txtClienteDesc.setEnabled(true);
				txtContribuinte.setEnabled(true);
				txtPais.setEnabled(true);
			}

			// Filled only on the first load, set to the customer's default payment method.
			if(eselPagaComo.getLista() == null)
			{
				eselPagaComo.setLista(mListaPagaComo.toString());
				eselPagaComo.setChave(mPagaComo);
			}

			// The phone row is shown only with e-payments and an "R+" sale type, and it starts
			// enabled when the customer's default method is in the e-payment list.
			if(    mTemEPagamentos == true     		   // há listagem para CARTÃO MB WAY ?
				 && mAfectaCaixa.equals("R+") ) {      // que Afeta caixa como Entrada ?

				loMBWayTlm.setVisibility(LinearLayout.VISIBLE);
				
				if( mListaMBWay.contains(mPagaComo) )
				     txtMbWayTlm.setEnabled(true);
				else txtMbWayTlm.setEnabled(false);

			} else loMBWayTlm.setVisibility(LinearLayout.GONE);
			
			
			// CheckChangeTotais reaches onPostExecute only after this UI-thread pass ends, and by
			// then madapter is set for its notifyDataSetChanged call.
			if(mrecs.size() > 0)
			{
				
				new CheckChangeTotais().execute();
				
				madapter = new lvwSelProdAdapter();
		        lvwSelProd.setAdapter(madapter);
				
			} else {
				
				// No open lines are left (for example after the last ones were closed), so the
				// screen ends itself with RESULT_OK; mFinish stops onPause from turning that into
				// a cancel.
				setResult(RESULT_OK);  
				mFinish = true;
				finish();
				
			}

		}

	}

	/**
	 * Binds each row to the Lancamento at the same index of mrecs. The row buttons change QuantSel
	 * directly and ask for new totals, which also refreshes the rows.
	 */
	private class lvwSelProdAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mrecs.size();
		}

		@Override
		public Object getItem(int arg0) {
			return mrecs.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(final int position, View ConvertView, ViewGroup parent) {
			final Lancamento lanca = mrecs.get(position);

			View MyView = ConvertView;
			if(ConvertView == null)
			{
				LayoutInflater li = (LayoutInflater)mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				MyView = li.inflate(R.layout.lv_fechadoc_row, null);
				MyView.setId(position);
			}
			
			ImageView imgProduto = (ImageView)MyView.findViewById(R.id.rowImgProduto);
			ImageButton butAumentar = (ImageButton)MyView.findViewById(R.id.rowButAumentar);
			ImageButton butDiminuir = (ImageButton)MyView.findViewById(R.id.rowButDiminuir);
			ImageButton butTodos = (ImageButton)MyView.findViewById(R.id.rowButTodos);
			TextView tvDescProduto = (TextView)MyView.findViewById(R.id.rowTvDescProduto);
			TextView tvQuantBase = (TextView)MyView.findViewById(R.id.rowTvQuantBase);
			TextView tvQuantSel = (TextView)MyView.findViewById(R.id.rowTvQuantSel);
			TextView tvValSel = (TextView)MyView.findViewById(R.id.rowTvValSel);
			
			// The three row buttons are disabled when the user's change and delete permission
			// flags add up to zero.
			if(MainMod.UtilizadorActivo.VerbaPad_AltPro + MainMod.UtilizadorActivo.VerbaPad_DelPro == 0) {
				butAumentar.setEnabled(false);
				butDiminuir.setEnabled(false);
				butTodos.setEnabled(false);
			}

			imgProduto.setImageBitmap(lanca.prodImg);
			tvDescProduto.setText(lanca.Descricao);
			tvQuantBase.setText(Funcoes.string_FDNum(lanca.Quant, MainMod.Config_CasaDecQuant));
			tvQuantSel.setText(Funcoes.string_FDNum(lanca.QuantSel, MainMod.Config_CasaDecQuant));
			tvValSel.setText(Funcoes.string_FDNum(lanca.TotLinhaSel, MainMod.Config_CasaDec));
			
	        butAumentar.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					
					// One unit more, capped at the open quantity: with Quant 2.5 and QuantSel 2,
					// the result is 2.5, not 3.
					lanca.QuantSel = lanca.QuantSel + 1;
					if(lanca.QuantSel > lanca.Quant) lanca.QuantSel = lanca.Quant;

					new CheckChangeTotais().execute();
				}
	        });
	        
	        butDiminuir.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					
					// One unit less, floored at zero: 0.5 becomes 0.
					lanca.QuantSel = lanca.QuantSel - 1;
					if(lanca.QuantSel <= 0) lanca.QuantSel = 0;

					new CheckChangeTotais().execute();
				}
	        });
	        
	        butTodos.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					
					// Toggles the line between nothing and its full open quantity.
					if(lanca.QuantSel == 0)
						lanca.QuantSel = lanca.Quant;
					else lanca.QuantSel = 0;

					new CheckChangeTotais().execute();
				}
	        });
	        
			return MyView;
		}
		
	}

	/**
	 * Asks the server to price the current selection. It updates each line's TotLinhaSel, both
	 * total labels and mTotalDoc, and resets the amount handed over to the new total.
	 */
	private class CheckChangeTotais extends AsyncTask<Void, Void, Void>
	{

		private DocSimula doc;
		
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			if(srvConn == null)
				srvConn = new ServiceConnect(mctx, MainMod.WS_ServerAddress);
		}
		
		protected Void doInBackground(Void...params)
		{
	    	
			// Unlike CloseDoc, every line is sent, including those at 0, so the simulation covers
			// the whole document.
			StringBuilder sb = new StringBuilder();

			for(int i=0; i<mrecs.size(); i++)
			{
				sb.append("N").append(mrecs.get(i).NumRegisto).append(":").append(Funcoes.string_FDNumHash(mrecs.get(i).QuantSel, MainMod.Config_CasaDecQuant)).append(";");
			}
			
			doc = srvConn.SimulaDocAlteraQuant(sb.toString());
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);

			//-----Altera registos NumRegisto=lanca.NumRegisto-----
			for(int i=0; i<doc.lanc.size(); i++)
			{
				// Returned lines are matched by NumRegisto; lines not in the reply keep their
				// previous TotLinhaSel.
				for(Lancamento lanca : mrecs) {
					if(lanca.NumRegisto == doc.lanc.get(i).numRegisto) {
						lanca.TotLinhaSel = doc.lanc.get(i).totLinha;
					}
				}
			}
			
			madapter.notifyDataSetChanged();
			
			tvTotalDoc_DadosCli.setText(Funcoes.string_FDNum(doc.TotalDoc, MainMod.Config_CasaDec));
			tvTotalDoc_ProList.setText(Funcoes.string_FDNum(doc.TotalDoc, MainMod.Config_CasaDec));
			mTotalDoc = doc.TotalDoc;
			// Resetting the amount handed over to the total keeps the change calculation in step
			// with the new total.
			evalEntregou.setValor(mTotalDoc);
			
		}

	}
    
	/**
	 * Issues a consultation slip with the GuiaTransp movement type. Customer data comes from the
	 * Clientes table, not the form, and no amount, RGPD value or phone is sent. On success the
	 * closed document is imported and printed like a normal close.
	 */
	private class fechaDocTalao extends AsyncTask<Void, Void, Void>
	{
		
		private String ret = "";
		private String mTipo="", mNumero="", mData="";
		
		protected void onPreExecute()
		{
			super.onPreExecute();
			setProgressDialog("Aguarde por favor", "Emitindo documento");
		}
		
		protected Void doInBackground(Void...params)
		{
	    	
			// Texts starting with "exp" mark errors; onPostExecute strips "exp_" and shows them as
			// a toast.
			if(MainMod.UtilizadorActivo.GuiaTransp.trim().isEmpty())
			{
				ret = "exp_Não tem o tipo de documento para emissão de talões definido nas Configurações por Utilizador";
				return null;
			}

			String vClienteDesc="", vMorada = "", vLocal = "", vCodPost="", vDeferencia="", vContribuinte="",
	    		   vLocalCarga="", vLocalDescarga="", vPais="", vPagaComo="", vObservacoes="", vSujPass="";
	    	try
	    	{

				Cursor c;
				dbe.open();
				// Form edits are ignored here; if the customer row is missing, the values sent
				// stay empty.
				c = dbe.Database().rawQuery("Select Clientes.Descricao, Clientes.Morada, Clientes.Local, Clientes.CodPost, Clientes.Deferencia, Clientes.Contribuinte, Clientes.Pais, Clientes.PagaComo, Clientes.SujeitoPassivo from Clientes Where Codigo=?", new String[] { mCliente });
				
				if(c.moveToNext()) 
	    	    {
	    		   vClienteDesc = c.getString(c.getColumnIndex("Descricao"));	    		  
	    		   vMorada = c.getString(c.getColumnIndex("Morada"));  
	    		   vLocal = c.getString(c.getColumnIndex("Local")); 
	    		   vCodPost = c.getString(c.getColumnIndex("CodPost")); 
	    		   vDeferencia = c.getString(c.getColumnIndex("Deferencia")); 
	    		   vContribuinte = c.getString(c.getColumnIndex("Contribuinte")); 
	    		   vPais = c.getString(c.getColumnIndex("Pais")); 
	    		   vPagaComo = c.getString(c.getColumnIndex("PagaComo")); 
	    		   vSujPass = c.getString(c.getColumnIndex("SujeitoPassivo")); 
	        	}
	    	    c.close(); c = null;
	    	    
	    	} catch(SQLException e) { e.printStackTrace(); }

		    StringBuilder sb = new StringBuilder();
		    // Sums the chosen quantities only to detect when nothing is selected; all lines,
		    // including those at 0, are still sent.
		    double vTotal = 0;
			for(int i=0; i<mrecs.size(); i++)
			{
				sb.append("N").append(mrecs.get(i).NumRegisto).append(":").append(Funcoes.string_FDNumHash(mrecs.get(i).QuantSel, MainMod.Config_CasaDecQuant)).append(";");
				vTotal = vTotal + mrecs.get(i).QuantSel;
			}

			if(vTotal == 0)
			{
				ret = "exp_Não assinalou produtos para consulta!";
				return null;
			}
			
			String mResult = srvConn.FechaDocCli2(MainMod.WS_SQLServer,
									              MainMod.WS_SQLDataBase,
									              MainMod.WS_SQLLogin,
									              MainMod.WS_SQLPwd,
									              "System.ComponentModel;",
									              MainMod.UtilizadorActivo.GuiaTransp, //TipoMov,
									              MainMod.UtilizadorActivo.Utilizador,
									              mCliente,
									              mCliente, //Documento,
									              vClienteDesc,
									              vMorada,
									              vLocal,
									              vCodPost,
									              vDeferencia,
									              vContribuinte,
									              vLocalCarga,
									              vLocalDescarga,
									              vPais,
									              vPagaComo,
									              0,
									              vObservacoes,
									              sb.toString(),
									              vSujPass,
									              false,
									              0,
									              "");
			// The raw reply is kept; any reply not starting with "exp" counts as success.
			ret = mResult;

			String[] arr = mResult.split(";");
			if(arr.length >= 2)
			{
				mTipo = arr[0];
				mNumero = arr[1];
				mData = arr.length > 2 ? arr[2] : "";
			}
	    		
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			
			pgdial.dismiss();
			
			if(ret.startsWith("exp")) {
				ret = ret.replace("exp_", "");
				Toast tst = Toast.makeText(mctx, ret, Toast.LENGTH_LONG);
				tst.show();
			} else { 
				// Marks the next print as a single copy.
				mTalao = true;
				SetImportaDocFechado(mCliente, mTipo, mNumero, mData);
			}
			
		}
		
	}
	
	/**
	 * Imports the closed document (Fechado=S) with its lines, header and printers, then prints it
	 * according to MainMod.UsaImpressora. 1 prints straight to the Bluetooth printer, 2 opens a
	 * printer choice, and any other value goes straight to reloading the open lines.
	 */
	private void SetImportaDocFechado(String pCliente, String pTipo, String pNumero, String pData)
	{
		importa = new ImportaTabelas();
		importa.Ctx = mctx;
		// Tipo, Numero and Data from the close reply identify the document to import.
		importa.ListaPars = "Cliente=" + pCliente + ";Tipo=" + pTipo + ";Numero=" + pNumero + ";Data=" + pData + ";Fechado=S";
		importa.ListaTabelas = "MovProduto;MovCliente;Printers";
		importa.setOnImportaFinishedListener(new ImportaFinishedListener(){
			public void onImportaFinished(boolean sucesso, String errodata){
				
				String mImpTipo = "", mImpNumero = "", mImpData = "";
				boolean mImpressora = false;
				
				if(sucesso == true)
				{
					switch (MainMod.UsaImpressora)
					{
					case 1:

						// A local handle that hides the dbe field; case 2 assigns the same local,
						// because all cases of a switch share one scope.
						DB_Empresa dbe = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
						try {
							dbe.open();
							
							// Writes any pending RGPD choice to the customer row before the
							// document is read.
							ActRGPD(dbe);

							Cursor c;
							dbe.AttachDatabase(MainMod.DB_TransfName, "Transf");
							try {

								c = dbe.Database().rawQuery("Select Tipo from MovCliente", null);
								if(c.moveToNext())
								{
									mImpTipo = c.getString(c.getColumnIndex("Tipo"));
								}
								c.close(); c = null;

							} catch (Exception e) {
								// mFinish is set before finishing so onPause does not overwrite
								// RESULT_OK with a cancel.
								mFinish = true;
								e.printStackTrace();
								Funcoes.DbEmp_Close(dbe);
								Alert msg = new Alert(mctx);
					    		msg.ShowInfoAlert("Atenção:", "Ocorreu um erro ao importar o documento do servidor!", "Ok");
								setResult(RESULT_OK);  
								finish();
								return;
							}
							dbe.ExecSQL("Detach Transf");
							dbe.close();

							// Two copies for a normal close and one after a slip. The flag is
							// cleared so the next close prints two again.
							int _copias = 2;
							if(mTalao) _copias = 1;
							mTalao = false;
							
							// The open lines are reloaded only from the print-finished callback;
							// with Bluetooth off the user gets a notice and the list is not
							// reloaded.
							if(Funcoes.CheckBluetoothEnabled((Activity)mctx) == true){
								m_dialog = new ProgressDialog(mctx);
								m_dialog.setCancelable(false);
								m_dialog.setTitle("Aguarde por favor");
								m_dialog.setMessage("Imprimindo");

								ImprimeDocs im = new ImprimeDocs(mctx, m_printermodel, m_printeraddr, m_dialog);
								im.setOnImprimiuListener(new ImprimeDocs.onImprimiuListener() {
									public void onImprimiu(String docTipo) {
										setImportaTabelas();
									}
								});
								im.ImprimeFaturacao(_copias, 1);
							} else {
								Funcoes.TostaBluetooth(mctx, null);
							}
							

						} catch (Exception e) {
							mFinish = true;
							e.printStackTrace();
							Alert msg = new Alert(mctx);
				    		msg.ShowInfoAlert("Atenção:", "Ocorreu um erro ao importar o documento do servidor!", "Ok");
							setResult(RESULT_OK);  
							finish();
							return;
						}
						break;

					case 2:

						// Assigns the local declared in case 1; the field dbe is not used on this
						// path.
						dbe = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
						try {
							Cursor c;
							try {
								dbe.open();

								ActRGPD(dbe);

								dbe.AttachDatabase(MainMod.DB_TransfName, "Transf");

								c = dbe.Database().rawQuery("Select Tipo,  Numero, Data from MovCliente", null);
								if(c.moveToNext())
								{
									mImpressora = true;
									mImpTipo = c.getString(c.getColumnIndex("Tipo"));
									mImpNumero = c.getString(c.getColumnIndex("Numero"));
									// Only the first four characters of the Data text are passed
									// to the printer dialog.
									mImpData = c.getString(c.getColumnIndex("Data")).substring(0, 4);
								}
								c.close(); c = null;
								dbe.ExecSQL("Detach Transf");

							} catch (Exception e) {
								// On error the screen is finished with RESULT_OK; mFinish keeps
								// onPause from cancelling it.
								mFinish = true;
								e.printStackTrace();
								Alert msg = new Alert(mctx);
					    		msg.ShowInfoAlert("Atenção:", "Ocorreu um erro ao importar o documento do servidor!", "Ok");
								setResult(RESULT_OK);  
								finish();
							}

						} finally { if(dbe.Database().isOpen()) { dbe.Database().close(); } }

						// With a header row, the user picks a printer and the list reloads when
						// the dialog closes; without one, the list reloads at once.
						if(mImpressora == true) {
							Dlg_SelPrinter dlg = new Dlg_SelPrinter(mctx, R.style.DialogStyle, mImpTipo, mImpNumero, mImpData);
							dlg.setOnPrintDialogResultListener(new Dlg_SelPrinter.OnPrintDialogResultListener(){
								public void onPrintDialogDismiss(boolean cancelado)
								{
									setImportaTabelas();
								}
							});
							dlg.show();
						} else setImportaTabelas();

						break;

					default:
						setImportaTabelas();
						break;
					}

				} else {

					// On import failure the server's message is shown, and the list is neither
					// reloaded nor closed.
					Alert msg = new Alert(mctx);
		    		msg.ShowInfoAlert("Não foi possível obter os dados do Servidor!", errodata, "Ok");
					return;
				}
			}
		});
		importa.execute();
	}
	
	/**
	 * Replaces pgdial with a new indeterminate, non-cancellable dialog; each task's onPostExecute
	 * dismisses whichever dialog pgdial holds then.
	 */
	private void setProgressDialog(String title, String msg)
	{
		pgdial = new ProgressDialog(mctx);
		pgdial.setIndeterminate(true);
		pgdial.setCancelable(false);
		pgdial.setTitle(title);
		pgdial.setMessage(msg);
		pgdial.show();
	}
	
	/**
	 * Writes a pending RGPD choice once, into the customer row of the given open database, and
	 * clears the flag so later opens do not write it again.
	 */
	private void ActRGPD(DB_Empresa pDbe)
	{
		if(mSetRGPD == true)
		{
			ContentValues cv = new ContentValues();
			cv.put("RGPD", mCliRGPD);
			pDbe.Database().update("Clientes", cv, "Codigo=?", new String[] { mCliente });
			
			mSetRGPD = false;
		}
	}
	
    /**
     * Back goes through backPress so the result is RESULT_OK with the original intent, and onPause
     * does not cancel.
     */
    @Override
    public void onBackPressed()
    {
        backPress();
        super.onBackPressed();
    }

    /**
     * Shared by the back key and the left-to-right swipe; mFinish marks the exit as intended
     * before finish triggers onPause.
     */
    private void backPress()
    {
    	mFinish = true;
		setResult(RESULT_OK, getIntent());  
		finish();
    }

}
