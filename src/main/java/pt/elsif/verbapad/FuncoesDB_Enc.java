/*
 * Replaces an existing database file with an encrypted copy keyed by the passphrase, and does
 * nothing if the file is absent. The copy is built in a temp file in the app cache through ATTACH
 * and sqlcipher_export, given the source's version, then copied over the original path.
 */
package pt.elsif.verbapad;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import net.sqlcipher.database.SQLiteDatabase;

public class FuncoesDB_Enc {

	public static void encryptDB(Context ctx, File databasePath, String passphrase) throws IOException {
		SQLiteDatabase.loadLibs(ctx);

		if (databasePath.exists()) {
			File newFile = File.createTempFile("sqlcipherutils", "tmp", ctx.getCacheDir());
			SQLiteDatabase db = SQLiteDatabase.openDatabase(databasePath.getAbsolutePath(), "", null, SQLiteDatabase.OPEN_READWRITE);

			// Escape quotes so the key is taken literally in the SQL literal
			String sqlKey = passphrase == null ? null : passphrase.replace("'", "''");
			db.rawExecSQL("ATTACH DATABASE '" + newFile.getAbsolutePath() + "' AS encrypted KEY '" + sqlKey + "'");
			db.rawExecSQL("SELECT sqlcipher_export('encrypted')");
			db.rawExecSQL("DETACH DATABASE encrypted");

			// The version is read before closing and written to the encrypted copy, so the copy
			// reports the same version as the source.
			int version = db.getVersion();
			db.close();

			db = SQLiteDatabase.openDatabase(newFile.getAbsolutePath(), passphrase, null, SQLiteDatabase.OPEN_READWRITE);
			db.setVersion(version);
			db.close();

			databasePath.delete();
			Funcoes.fileCopy(newFile, databasePath);
			newFile.delete();
		}
	}
}
