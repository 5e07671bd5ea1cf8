/*
 * Runs the company-data import as an AsyncTask behind a progress dialog that cannot be cancelled.
 * onPreExecute shows the dialog and calls the begin listener. doInBackground downloads into the
 * company file through ImportaTabelas.GetTabelas and then records the import in the config
 * database. onPostExecute dismisses the dialog and passes the result and the error text to the
 * finished listener. The Context must be able to show a dialog, because pgDial is built from it.
 */
package pt.elsif.verbapad;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

/**
 * Imports the company database from the server (web method GetTabelas with the tables the app
 * reads) into the file MainMod.DB_EmpresaName. The file is left plain with Configura.isDbEncrypted
 * at 0, so Act_SelUtil keys it, and Configura.LastDateImporta is set to now so the next start does
 * not import again. The listeners are called on the UI thread; a failure reports the "exp_" text.
 */
public class ImportaDados extends AsyncTask<Void, Void, Boolean> {

	// Tabelas da empresa lidas pela aplicação
	private static final String LISTA_TABELAS = "ParamGeral;UtilConfGeral;UtilConfGeralCliDiv;Clientes;TabGrupoCli;TabFamCli;ImgAux;"
			+ "TabGrupoPro;TabFamPro;Produtos;ProdutosFav;ProdutosDia;Composicao;HistoricoOBS;HistoricoOBSPro;"
			+ "PagaComo;TabTipoMov;TabPais;Config_POSProdutosGFS;Config_POSProdutosFAV";

	/**
	 * Used on both threads: for the dialog on the UI thread, and for the path and the config
	 * database in doInBackground.
	 */
	private Context mctx;
	private ProgressDialog pgDial;
	/**
	 * Written in doInBackground and read in onPostExecute; AsyncTask makes the written value
	 * visible on the UI thread.
	 */
	private String mLastErrorMsg = "";

	private ImportaBeginListener mBeginListener;
	private ImportaFinishedListener mFinishedListener;

	public interface ImportaBeginListener {
		void onImportaBegin();
	}

	public interface ImportaFinishedListener {
		void onImportaFinished(boolean result, String error);
	}

	public ImportaDados(Context ctx) {
		mctx = ctx;
	}

	public void setOnImportaBeginListener(ImportaBeginListener listener) {
		mBeginListener = listener;
	}

	public void setOnImportaFinishedListener(ImportaFinishedListener listener) {
		mFinishedListener = listener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		pgDial = new ProgressDialog(mctx);
		pgDial.setTitle("Aguarde por favor");
		pgDial.setMessage("Importando dados do servidor");
		pgDial.setCancelable(false);
		pgDial.setIndeterminate(true);
		pgDial.show();

		if (mBeginListener != null)
			mBeginListener.onImportaBegin();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// Built from the package name, so the file lands in the app's own databases folder,
		// replacing any earlier company file.
		File arq = new File("//data/data/" + mctx.getPackageName() + "/databases/" + MainMod.DB_EmpresaName);

		mLastErrorMsg = ImportaTabelas.GetTabelas(mctx, LISTA_TABELAS, "", arq);
		// When the download fails, the config row is not touched, so LastDateImporta keeps its
		// earlier value.
		if (mLastErrorMsg.length() > 0)
			return false;

		// Guarda a data da importação; o ficheiro novo ainda não está encriptado
		DB_Config DBConfig = new DB_Config(mctx, "VerbaPadConfig.db");
		try {
			DBConfig.open();
			ContentValues contentValues = new ContentValues();
			contentValues.put("LastDateImporta", Funcoes.string_getCurrentDateTime());
			contentValues.put("isDbEncrypted", 0);
			// A null where clause updates every row of Configura.
			DBConfig.Database().update("Configura", contentValues, null, null);
		} catch (Exception e) {
			// Reached after the company file has already been written, so the new file stays on
			// disk while the task reports failure.
			mLastErrorMsg = "exp_" + e.getMessage();
			return false;
		} finally {
			// Errors while closing are ignored, so they cannot replace the result already chosen.
			try {
				DBConfig.close();
			} catch (Exception ex) {
			}
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		// The dialog is gone before the listener runs.
		pgDial.dismiss();
		if (mFinishedListener != null)
			mFinishedListener.onImportaFinished(result, mLastErrorMsg);
	}
}
