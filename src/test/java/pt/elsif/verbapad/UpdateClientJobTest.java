/*
 * Runs the updater against the stub service across two app starts. Files written into the server's
 * ficheiros folder stand for the published version and package. Version 1.0 equals the running
 * version, so the update row stays hidden. Version 1.1 with a 70000-byte package shows the offer,
 * and the button starts the download. The test then waits for the started VIEW intent and reads
 * the package back through its content URI, comparing it byte for byte.
 */
package pt.elsif.verbapad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;


/**
 * Job "update the app": the user screen's updater, from the app's start with a saved configuration;
 * no offer while the service holds no newer version; with one (at the next start), the offer, the
 * download in chunks, the server's copy removed and the package handed to the installer.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateClientJobTest {

	/**
	 * One AppHarness.Servidor serves every test in the class. Its dados folder and p.url are used
	 * below to publish files and to save the app's configuration.
	 */
	@ClassRule
	public static final AppHarness.Servidor servidor = new AppHarness.Servidor();

	/**
	 * Writes into dados/ficheiros, the folder the service reads GetFileChunk from and deletes
	 * KillFile files in. That code keeps only the last part of the requested name.
	 */
	private static void ficheiroNoServidor(String nome, byte[] conteudo) throws Exception {
		Files.write(new File(servidor.dados, "ficheiros/" + nome).toPath(), conteudo);
	}

	@Test
	public void onlyANewerVersionIsOfferedThenDownloadedAndHandedToTheInstaller() throws Exception {
		// the running version is the manifest's 1.0
		ficheiroNoServidor("pt.elsif.verbapad.ver", "1.0".getBytes(StandardCharsets.UTF_8));
		// Each startToUserTiles call goes through the app's start again with the saved
		// configuration. So the version file on the server is read anew at each start.
		AppHarness.savedConfig(AppHarness.device(), servidor.p.url);
		Act_SelUtil su = AppHarness.startToUserTiles();
		assertEquals(View.GONE, su.findViewById(R.id.updClientMenu).getVisibility());

		// Each byte depends on its position (byte)(i*7), so assertArrayEquals catches the package
		// reassembled in the wrong order or with bytes missing. The chunk size is left to the app.
		byte[] apk = new byte[70000];
		for (int i = 0; i < apk.length; i++)
			apk[i] = (byte) (i * 7);
		// The trailing newline must not reach the offer text, since the label below expects
		// exactly "1.1".
		ficheiroNoServidor("pt.elsif.verbapad.ver", "1.1\n".getBytes(StandardCharsets.UTF_8));
		ficheiroNoServidor("pt.elsif.verbapad.apk", apk);
		final Act_SelUtil su2 = AppHarness.startToUserTiles();
		View upd = su2.findViewById(R.id.updClientMenu);
		assertEquals(View.VISIBLE, upd.getVisibility());
		assertEquals("Nova versão do VerbaPad disponível: 1.1", ((TextView) upd.findViewById(R.id.updClientTv)).getText().toString());

		upd.findViewById(R.id.updClientButon).performClick();
		// waitFor only peeks at the started intent, so it stays queued for getNextStartedActivity
		// on the next line.
		AppHarness.waitFor(() -> shadowOf(su2).peekNextStartedActivity() != null);
		Intent it = shadowOf(su2).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		assertEquals("application/vnd.android.package-archive", it.getType());
		// The package reaches the installer as a content URI from the app's provider, pointing
		// into the cache folder, rather than as a file path.
		assertEquals("content://pt.elsif.verbapad.provider/cache/pt.elsif.verbapad.apk", it.getData().toString());
		InputStream in = su2.getContentResolver().openInputStream(it.getData());
		ByteArrayOutputStream lido = new ByteArrayOutputStream();
		in.transferTo(lido);
		assertArrayEquals(apk, lido.toByteArray());
		// The stub's KillFile deletes this file, so its absence shows the updater asked the server
		// to drop its copy after the download.
		assertFalse(new File(servidor.dados, "ficheiros/pt.elsif.verbapad.apk").exists());
	}
}
