/*
 * Test-side launcher of the IVerbaPadService stand-in (Main): starts it as a JVM of its own on a
 * free loopback port with its data in dataDir. sqlite-jdbc can't be used reliably inside
 * Robolectric's sandbox class loaders (a second sandbox finds no JDBC driver), so the server never
 * runs inside the test's JVM. Its output goes to dataDir/servidor.log.
 */
package pt.elsif.verbapad.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class StubServerProcess {

	private final Process processo;
	/** Endereço do serviço, para Configura.ServerAddress: "http://127.0.0.1:<porta>/VerbaPadService". */
	public final String url;

	private StubServerProcess(Process processo, String url) {
		this.processo = processo;
		this.url = url;
	}

	public static StubServerProcess start(File dataDir) throws IOException {
		dataDir.mkdirs();
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dverbapad.sairSemStdin=true", "-cp", System.getProperty("java.class.path"),
				Main.class.getName(), "0", dataDir.getAbsolutePath());
		pb.redirectErrorStream(true);
		Process processo = pb.start();
		CompletableFuture<String> endereco = new CompletableFuture<>();
		Thread leitor = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(processo.getInputStream(), StandardCharsets.UTF_8));
					OutputStream log = new FileOutputStream(new File(dataDir, "servidor.log"), true)) {
				for (String l; (l = in.readLine()) != null;) {
					if (l.startsWith("VerbaPadService ")) endereco.complete(l.substring(16).trim());
					log.write((l + "\n").getBytes(StandardCharsets.UTF_8));
					log.flush();
				}
			} catch (IOException e) {
			}
			endereco.completeExceptionally(new IOException("O servidor terminou; veja " + new File(dataDir, "servidor.log")));
		});
		leitor.setDaemon(true);
		leitor.start();
		try {
			return new StubServerProcess(processo, endereco.get(60, TimeUnit.SECONDS));
		} catch (Exception e) {
			processo.destroyForcibly();
			throw new IOException("O servidor não arrancou: " + e.getMessage(), e);
		}
	}

	public void stop() {
		processo.destroy();
		try {
			if (!processo.waitFor(10, TimeUnit.SECONDS)) processo.destroyForcibly().waitFor();
		} catch (InterruptedException e) {
			processo.destroyForcibly();
		}
	}
}
