/*
 * Lets the user pick a printer from the Printers table and sends the document given by type,
 * number and year to it through a web service, then reports true or false to a listener when the
 * dialog closes. The list may still be loading when the dialog shows, so onShow and the
 * load-finished callback each check for the other, and whichever runs second confirms a lone
 * printer or cancels on an empty list. The last printer used is stored in settings and reselected
 * on load. Sending runs in an AsyncTask whose completion dismisses the dialog.
 */
package pt.elsif.verbapad;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

public class Dlg_SelPrinter extends Dialog {
	
	private OnPrintDialogResultListener mResultListener;

	/**
	 * Result passed to the listener on dismissal; set true when a send finishes and false by
	 * Cancel.
	 */
	private boolean mresult;
	
	private String mTipo;
	private String mNumero;
	private String mAno;
	/**
	 * Set true only in onShow, telling the load callback that the dialog is visible and may be
	 * auto-closed. It stays false through InitDialog, so the auto-click branches never reach butOk
	 * or butCancelar before they are assigned.
	 */
	private boolean mShow;

	private Context mctx;

	private ListViewManager lvwPrinters;
	private ImageButton butOk, butCancelar;
	
	/**
	 * Normalised key of the last printer sent to: machine name plus printer name, trimmed and
	 * lower-cased, so "PC1" + "Laser" gives "pc1laser".
	 */
	private String mLastSelected;
	
	private Dlg_SelPrinter thisInstance;
	
	public interface OnPrintDialogResultListener {
    	void onPrintDialogDismiss(boolean mresult);
    }
    
	// Set implemented dialog listener on current instance of dialog
    public void setOnPrintDialogResultListener(OnPrintDialogResultListener aListener) {
        mResultListener = aListener;
    }
    
	public Dlg_SelPrinter(Context ctx, String tipo, String numero, String ano) {
		super(ctx);
		
		mresult = false;
		mLastSelected = "";
		mctx = ctx;
		thisInstance = this;
		
		mTipo = tipo;
		mNumero = numero;
		mAno = ano;
		mShow = false;
		InitDialog();
	}
	
	
	public Dlg_SelPrinter(Context ctx, int theme, String tipo, String numero, String ano) {
		super(ctx,theme);
		
		mresult = false;
		mLastSelected = "";
		mctx = ctx;
		thisInstance = this;
		
		mTipo = tipo;
		mNumero = numero;
		mAno = ano;
		mShow = false;
		InitDialog();
	}
		
	private void InitDialog() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mLastSelected = SaveSettings.getStringSetting(mctx, "LastSelPrinter", "").trim().toLowerCase();
		
		setContentView(View.inflate(mctx,R.layout.dlg_selprinter,null),new ViewGroup.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT));

		((ImageButton)findViewById(R.id.butOk)).setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				mresult=true; 
				dismiss();
			}
		});
					
		lvwPrinters = (ListViewManager) this.findViewById(R.id.lvwPrinters);
		lvwPrinters._setDbName(MainMod.DB_TransfName);
		// Rows sort by machine, then higher DefaultPrt first, then printer name.
		lvwPrinters._setSQLStatement("Select NumRegisto, MachineName, DefaultPrt, PrinterName from Printers Order By MachineName, DefaultPrt Desc, PrinterName");
		lvwPrinters._setRowHeight(80);
		lvwPrinters._setCabHeight(60);
		lvwPrinters._setTextSize(15);
		lvwPrinters._setHideSelection(false);
		lvwPrinters._setCheckBoxes(false);
		lvwPrinters._setPager(false);
		lvwPrinters._setRecsPerPage(10);
		lvwPrinters._setSorted(false);
		
		lvwPrinters._setBackColor(mctx.getResources().getColor(R.color.diag_background));
		lvwPrinters._setTextcolor(mctx.getResources().getColor(R.color.yellow));

		lvwPrinters._addColumn(new ListViewColumn("MachineName", "Posto", 200, 0, 0, "", 0, false));
		ListViewColumn colNome = new ListViewColumn("PrinterName", "Impressora", 450, 0, 0, "", 0, false, true);
		
		lvwPrinters._addColumn(colNome);
		lvwPrinters._setPermanentSelector(true);
		
		// Registered before _Load() is called, so the callback is in place however soon the load
		// finishes.
		lvwPrinters.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
			@Override
			public void onLoadFinished(int recCount) {
				// Procura o último indice selecionado
				for (int i = 0; i < lvwPrinters._getRecordCount(); i++) {
					// Uses the same normalisation as the saved key, so case and surrounding spaces
					// do not prevent a match.
					if ((lvwPrinters._getStringColumnValue(i, "MachineName") + lvwPrinters._getStringColumnValue(i, "PrinterName")).trim().toLowerCase().toLowerCase().equals(mLastSelected)) {
						lvwPrinters._setSelectedItemIndex(i);
						break;
					}
					
					if (mShow) {
						if (lvwPrinters._getRecordCount() == 1) {
							lvwPrinters._setSelectedItemIndex(0);
							butOk.performClick();
						}
						else if (lvwPrinters._getRecordCount() == 0) {
							butCancelar.performClick();
						}
					}
				}

				// The loop above never runs for an empty list, so that case closes the dialog as cancelled here.
				if (mShow && lvwPrinters._getRecordCount() == 0) butCancelar.performClick();
			} 
		});
		
		lvwPrinters._Load();
		
		butOk = (ImageButton)findViewById(R.id.butOk);
		// OK only starts the send, after checking that there is at least one row and that one is
		// selected; the dialog closes when the send completes, not here.
		butOk.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				if (lvwPrinters._getRecordCount() == 0) {
					Toast.makeText(mctx, "Não existem impressoras disponíveis!", Toast.LENGTH_SHORT).show();
					return;
				}

				if (lvwPrinters._getSelectedRecordIndex() < 0) {
					Toast.makeText(mctx,"Não selecionou nenhuma impressora!", Toast.LENGTH_SHORT).show();
					return;
				}
				
				new SendToPrinter().execute();	 
			}
		});
		
		butCancelar = (ImageButton)findViewById(R.id.butCancelar);
		butCancelar.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				mresult=false; 
				dismiss();
			}
		});

		// Every close, whether by a button, by send completion or otherwise, reports mresult here,
		// so Cancel or backing out reports false unless a send had finished.
		this.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(thisInstance.mResultListener!= null)
					mResultListener.onPrintDialogDismiss(mresult);
			}
		});

		this.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				mShow = true;
				// If loading ended before the dialog showed, the load callback ran with mShow
				// false and did not auto-close, so that check is made here instead.
				if (!lvwPrinters._isLoading()) {
					if (lvwPrinters._getRecordCount() == 1) {
						lvwPrinters._setSelectedItemIndex(0);
						butOk.performClick();
					}
					else if (lvwPrinters._getRecordCount() == 0) {
						butCancelar.performClick();
					}
				}
			}
		});

	}
	
	/**
	 * Reads and saves the selection on the UI thread, makes the web service call in the
	 * background, then closes the progress dialog and this dialog with a true result.
	 */
	private class SendToPrinter extends AsyncTask<Void, Void, Void> {

		ProgressDialog dlg;
		String machinename  = "";
		String printer = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			machinename = lvwPrinters._getStringColumnValue("MachineName");
			printer = lvwPrinters._getStringColumnValue("PrinterName");
			String lastInd = (machinename + printer).trim().toLowerCase();
			SaveSettings.setStringSetting(mctx, "LastSelPrinter", lastInd);
			
			dlg = new ProgressDialog(mctx);
			dlg.setIndeterminate(true);
			dlg.setCancelable(false);
			dlg.setTitle("Aguarde por favor");
			dlg.setMessage("Enviando pedido");
			dlg.show();				
		}

		
		@Override
		protected Void doInBackground(Void... arg0) {
			ServiceConnect webserv = new ServiceConnect(mctx, MainMod.WS_ServerAddress);
			webserv.DocToPrinter(machinename, printer, mTipo, mNumero, mAno);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dlg.dismiss();
			
			// Set before dismiss() so the dismiss listener reports true.
			mresult=true; 
			dismiss();
		}
	}

}
