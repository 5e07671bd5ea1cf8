/*
 * Shows an update prompt for the app and, on a tap, downloads and installs the new package.
 * InitUpdateClient stores the address, names and running version in fields that both background
 * tasks read, then starts VerificaVersao. That task reads the offered version through LeFicheiro
 * and makes the view visible only when VersaoMaior finds it newer. The button's Transfere task
 * uses the same chunked reader for the package, writes it to the cache folder, asks the server to
 * drop its copy and opens the installer through a FileProvider URI.
 */
package pt.elsif.verbapad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Updater view of the user screen. The service offers a new version of the package through two
 * files it serves with GetFileChunk: "<package>.ver" holds the version name and "<package>.apk" the
 * package. The view stays hidden unless that version is newer than the running one; a tap fetches
 * the package in chunks, removes the server's copy with KillFile and hands it to the installer.
 */
public class UpdateClient extends LinearLayout {

	/**
	 * The read loop ends only on a chunk shorter than this. A file of exactly 65536 bytes
	 * therefore needs one more request, which must come back short.
	 */
	private static final int TAM_PARTE = 65536;

	private Activity mAct;
	private String mServerAddress = "";
	private String mAppName = "";
	private String mPackageName = "";
	private String mVersionName = "";
	private TextView tvInfo;

	public UpdateClient(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.updateclientbase, this);
		tvInfo = (TextView) findViewById(R.id.updClientTv);
		// The view stays hidden until VerificaVersao finds a newer version, so the button cannot
		// start Transfere before InitUpdateClient has filled the fields.
		setVisibility(GONE);
		findViewById(R.id.updClientButon).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Transfere().execute();
			}
		});
	}

	/**
	 * Asks the service in the background for the version it offers. GetFileChunk and KillFile take
	 * no SQL credentials, so those are not used.
	 */
	public void InitUpdateClient(Activity act, String serverAddress, String sqlServer, String sqlLogin,
			String sqlPwd, String sqlDatabase, String appName, String packageName, String versionName) {
		mAct = act;
		mServerAddress = serverAddress;
		mAppName = appName;
		mPackageName = packageName;
		mVersionName = versionName;
		// The check runs off the UI thread; its onPostExecute touches the view, so this must be
		// called from the UI thread.
		new VerificaVersao().execute();
	}

	/**
	 * Reads a file of the service in chunks of TAM_PARTE bytes (each base64 encoded); a shorter
	 * chunk is the last one. A reply starting with "exp_" is an error.
	 */
	private byte[] LeFicheiro(ServiceConnect srv, String nome) throws Exception {
		ByteArrayOutputStream dados = new ByteArrayOutputStream();
		while (true) {
			// The offset is the count of bytes already gathered, so each request continues where
			// the last chunk ended. For a 150000-byte file the offsets are 0, 65536 and 131072,
			// and the last chunk holds 18928 bytes.
			String parte = srv.GetFileChuk(nome, dados.size(), TAM_PARTE);
			if (parte.startsWith("exp_"))
				throw new Exception(parte.replace("exp_", ""));
			byte[] bytes = Base64.decode(parte, Base64.DEFAULT);
			dados.write(bytes);
			if (bytes.length < TAM_PARTE)
				return dados.toByteArray();
		}
	}

	/**
	 * True when version "nova" is above "actual", comparing the dot-separated numbers in turn; a
	 * missing or non-numeric part counts as 0.
	 */
	static boolean VersaoMaior(String nova, String actual) {
		// Example: nova "1.10" against actual "1.9" splits into [1,10] and [1,9]. The first parts
		// match, then 10 > 9 gives true. "1.2" against "1.2.0" ends with all parts equal and gives
		// false.
		String[] n = nova.split("\\.");
		String[] a = actual.split("\\.");
		for (int i = 0; i < Math.max(n.length, a.length); i++) {
			int vn = i < n.length ? Funcoes.int_dr(n[i].trim()) : 0;
			int va = i < a.length ? Funcoes.int_dr(a[i].trim()) : 0;
			if (vn != va)
				return vn > va;
		}
		return false;
	}

	private class VerificaVersao extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			try {
				ServiceConnect srv = new ServiceConnect(mAct, mServerAddress);
				// Any failure, including a missing .ver file, yields an empty string, which
				// onPostExecute reads as no update.
				return new String(LeFicheiro(srv, mPackageName + ".ver"), "UTF-8").trim();
			} catch (Exception e) {
				return "";
			}
		}

		@Override
		protected void onPostExecute(String versao) {
			if (versao.length() > 0 && VersaoMaior(versao, mVersionName)) {
				tvInfo.setText("Nova versão do " + mAppName + " disponível: " + versao);
				setVisibility(VISIBLE);
			}
		}
	}

	private class Transfere extends AsyncTask<Void, Void, File> {
		private String mErro = "";

		@Override
		protected void onPreExecute() {
			tvInfo.setText("Transferindo a nova versão...");
		}

		@Override
		protected File doInBackground(Void... params) {
			try {
				ServiceConnect srv = new ServiceConnect(mAct, mServerAddress);
				byte[] apk = LeFicheiro(srv, mPackageName + ".apk");
				// The package goes to the app's cache folder under its server name. getUriForFile
				// below only accepts a file that the provider's configured paths cover.
				File fich = new File(mAct.getCacheDir(), mPackageName + ".apk");
				FileOutputStream out = new FileOutputStream(fich);
				out.write(apk);
				out.close();
				// The server's copy is removed only after the local file is fully written, so a
				// failed download leaves it in place for another try.
				srv.KillFile(mPackageName + ".apk");
				return fich;
			} catch (Exception e) {
				// The message is kept in the task so that onPostExecute, on the UI thread, can
				// show why the download failed.
				mErro = e.getMessage();
				return null;
			}
		}

		@Override
		protected void onPostExecute(File fich) {
			if (fich == null) {
				tvInfo.setText("Não foi possível transferir a nova versão");
				Toast.makeText(mAct, mErro, Toast.LENGTH_LONG).show();
				return;
			}
			Intent it = new Intent(Intent.ACTION_VIEW);
			it.setDataAndType(FileProvider.getUriForFile(mAct, "pt.elsif.verbapad.provider", fich),
					"application/vnd.android.package-archive");
			// The installer reads the package through the content URI, so it needs this read
			// grant.
			it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			mAct.startActivity(it);
		}
	}
}
