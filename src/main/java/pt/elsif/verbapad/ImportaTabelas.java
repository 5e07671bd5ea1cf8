/*
 * Downloads server tables as one complete SQLite file and, when that file is plain, encrypts it.
 * The caller fills the public fields Ctx, ListaTabelas and ListaPars before execute, because
 * doInBackground reads them on the worker thread. GetTabelas is also called on its own by
 * ImportaDados: it builds the SOAP request from MainMod's connection settings, posts it with
 * ksoap2 and writes the decoded answer over the target file. Errors travel as strings: GetTabelas
 * returns "" or an exp_ text, and doInBackground strips that prefix before the listener sees it.
 */
package pt.elsif.verbapad;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ConnectException;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Imports the server tables named in ListaTabelas (";" separated), filtered by the name=value
 * pairs of ListaPars, into the transfer database MainMod.DB_TransfName, keyed with the device ID.
 * The listener is called once, on the UI thread, when the import ends.
 */
public class ImportaTabelas extends AsyncTask<Void, Void, Boolean> {

	/**
	 * Must be set before execute, because doInBackground uses it without checking for null.
	 */
	public Context Ctx;
	public String ListaTabelas = "";
	/**
	 * Sent unchanged to the server as the Pars parameter.
	 */
	public String ListaPars = "";

	private String mLastErrorMsg = "";
	private ImportaFinishedListener mFinishedListener;

	public interface ImportaFinishedListener {
		void onImportaFinished(boolean success, String errorMsg);
	}

	public ImportaTabelas() {
	}

	public void setOnImportaFinishedListener(ImportaFinishedListener listener) {
		mFinishedListener = listener;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		File arq = new File("//data/data/" + Ctx.getPackageName() + "/databases/" + MainMod.DB_TransfName);

		mLastErrorMsg = GetTabelas(Ctx, ListaTabelas, ListaPars, arq);
		// Any non-empty text means failure. The prefix test ignores case, so "EXP_" is stripped as
		// well.
		if (mLastErrorMsg.length() > 0) {
			// The callers show the text as it is, so the "exp_" prefix is taken out here.
			if (mLastErrorMsg.toLowerCase().startsWith("exp_"))
				mLastErrorMsg = mLastErrorMsg.substring(4);
			return false;
		}

		try {
			// Verifica se a BD está encriptada e encripta-a caso necessário
			if (FuncoesDB.getDatabaseState(arq) == 0) {
				// Runs only for a plain file (state 0). An encrypted file (1) or a missing one
				// (-1) skips this step and the task still succeeds. The key is the value from
				// MainMod.getDeviceID_SoUsarNoDB_DeviceID.
				FuncoesDB_Enc.encryptDB(Ctx, arq, MainMod.getDeviceID_SoUsarNoDB_DeviceID(Ctx));
			}
		} catch (Exception e) {
			// String.valueOf turns a null exception message into "null" rather than failing.
			mLastErrorMsg = String.valueOf(e.getMessage());
			return false;
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if (mFinishedListener != null)
			mFinishedListener.onImportaFinished(result, mLastErrorMsg);
	}

	/**
	 * Calls the web method GetTabelas (as Dlg_PesqTabelas does) for ListaTabelas with Pars and
	 * writes the base64 SQLite file it answers to arq. Returns "" on success, otherwise the error
	 * text starting with "exp_".
	 */
	static String GetTabelas(Context ctx, String ListaTabelas, String Pars, File arq) {
		// SOAP_ACTION is the namespace, the service interface name and the method name joined
		// together; all three must match what the server declares.
		final String NAMESPACE = "http://pt.elsif.verba/verbapadservice";
		final String METHOD_NAME = "GetTabelas";
		final String SOAP_ACTION = "http://pt.elsif.verba/verbapadservice/IVerbaPadService/" + METHOD_NAME;

		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

		// Each property name must match a parameter name of the server method. Every value is sent
		// as a string, fontSize included.
		PropertyInfo pi0 = new PropertyInfo();
		pi0.setName("sqlServer");
		pi0.setValue(MainMod.WS_SQLServer);
		request.addProperty(pi0);

		PropertyInfo pi1 = new PropertyInfo();
		pi1.setName("dbName");
		pi1.setValue(MainMod.WS_SQLDataBase);
		request.addProperty(pi1);

		PropertyInfo pi2 = new PropertyInfo();
		pi2.setName("uid");
		pi2.setValue(MainMod.WS_SQLLogin);
		request.addProperty(pi2);

		PropertyInfo pi3 = new PropertyInfo();
		pi3.setName("pwd");
		pi3.setValue(MainMod.WS_SQLPwd);
		request.addProperty(pi3);

		PropertyInfo pi4 = new PropertyInfo();
		pi4.setName("ListaTabelas");
		pi4.setValue(ListaTabelas);
		request.addProperty(pi4);

		PropertyInfo pi5 = new PropertyInfo();
		pi5.setName("Pars");
		pi5.setValue(Pars);
		request.addProperty(pi5);

		PropertyInfo pi6 = new PropertyInfo();
		pi6.setName("fontSize");
		pi6.setValue(String.valueOf(MainMod.Config_FtSize));
		request.addProperty(pi6);

		PropertyInfo pi7 = new PropertyInfo();
		pi7.setName("mvNum");
		pi7.setValue(MainMod.Verba_AppVer);
		request.addProperty(pi7);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// dotNet makes ksoap2 qualify the parameters with the namespace, as a .NET service
		// expects.
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		// The timeout is 600000 ms (10 minutes), because the whole database comes back in one
		// response.
		HttpTransportSE transporte = new HttpTransportSE(MainMod.WS_ServerAddress, 10 * 60 * 1000);
		// Disables HTTP keep-alive for the whole process, not only for this call.
		System.setProperty("http.keepAlive", "false");

		try {
			transporte.call(SOAP_ACTION, envelope);
			String x = envelope.getResponse().toString();
			// An answer starting with exp_ (any case) is the server's own error and is returned as
			// it is; any other answer is read as base64 of the file.
			if (x.toLowerCase().startsWith("exp_"))
				return x;

			byte[] b = Base64.decode(x);
			// Overwrites arq. When decoding throws, nothing is written.
			FileOutputStream fs = new FileOutputStream(arq);
			fs.write(b);
			fs.close();
		} catch (ConnectException conExc) {
			// A refused connection gets the fixed ServiceConnect message instead of the exception
			// text.
			return "exp_" + ServiceConnect.EXECEPTION_CONNECT_MSG;
		} catch (Exception e) {
			return "exp_" + e.getMessage();
		}
		// "" is reached only after the file has been written.
		return "";
	}
}
