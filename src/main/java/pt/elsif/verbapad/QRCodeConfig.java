/*
 * Parses a scanned configuration text into a key-to-value map and returns values only when the
 * text names this app. Init must run before getValue; each Init clears the map first, so values
 * from different scans never mix.
 */
package pt.elsif.verbapad;

import java.util.HashMap;

/**
 * Reads the configuration carried by a QR code. The content is plain text, one "Chave=Valor" per
 * line; the line "App=<aplicação>" names the app the code was made for, for example:
 * App=Verba, WS_Address=servidor, WS_Port=8080, WS_SQLServer=..., WS_SQLLogin=...,
 * WS_SQLPassword=..., WS_SQLDB=... (each on its own line).
 */
public class QRCodeConfig {

	private String mApp;
	private HashMap<String, String> mValores = new HashMap<String, String>();

	public QRCodeConfig(String app) {
		mApp = app;
	}

	/**
	 * Splits the content into its keys; a line without "=" is ignored.
	 */
	public void Init(String conteudo) {
		mValores.clear();
		for (String linha : conteudo.split("\r?\n")) {
			int pos = linha.indexOf('=');
			// pos > 0 also skips a line that starts with '='. Only the key is trimmed, so "WS_Port
			// = 8080" gives the value " 8080" with its leading space. A repeated key keeps its
			// last value.
			if (pos > 0)
				mValores.put(linha.substring(0, pos).trim(), linha.substring(pos + 1));
		}
	}

	/**
	 * Fails when the content was made for another app or does not hold the key.
	 */
	public String getValue(String chave) throws Exception {
		if (!mApp.equals(mValores.get("App")))
			throw new Exception("O QRCode não pertence à aplicação " + mApp);
		String valor = mValores.get(chave);
		if (valor == null)
			throw new Exception("O QRCode não tem o valor " + chave);
		return valor;
	}
}
