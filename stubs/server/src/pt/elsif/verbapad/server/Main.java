/*
 * Stand-in for the back-office SOAP service IVerbaPadService (namespace
 * http://pt.elsif.verba/verbapadservice) that VerbaPad calls at Configura.ServerAddress. The real
 * service can't be had here; this program answers the web methods the app calls (ServiceConnect,
 * Dlg_PesqTabelas, ImportaTabelas) as SOAP 1.1 over HTTP on a loopback port, doing their work on a
 * SQLite database (org.xerial:sqlite-jdbc) in the data folder. The database is created on the first
 * start from stubs/server/schema.sql and stubs/server/data.sql. The licence methods Init, LicCheckIn
 * and LicLogoff always refuse.
 *
 * Start: java pt.elsif.verbapad.server.Main <porta> <pasta de dados>  (porta 0 = uma porta livre).
 * The first line written to stdout is "VerbaPadService <url>".
 */
package pt.elsif.verbapad.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Main {

	static final String NAMESPACE = "http://pt.elsif.verba/verbapadservice";
	static final String NS_XSI = "http://www.w3.org/2001/XMLSchema-instance";

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("Uso: java pt.elsif.verbapad.server.Main <porta> <pasta de dados>");
			System.exit(2);
		}
		ServicoVerbaPad servico = new ServicoVerbaPad(new File(args[1]), pastaSql());

		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		http.createContext("/", troca -> atende(servico, troca));
		http.setExecutor(Executors.newFixedThreadPool(4));
		http.start();

		PrintStream out = new PrintStream(System.out, true, "UTF-8");
		out.println("VerbaPadService http://127.0.0.1:" + http.getAddress().getPort() + "/VerbaPadService");

		// Lançado pelos testes (StubServerProcess): termina quando o processo que o lançou fecha o stdin
		if (Boolean.getBoolean("verbapad.sairSemStdin")) {
			Thread vigia = new Thread(() -> {
				try {
					while (System.in.read() >= 0) { }
				} catch (Exception e) { }
				System.exit(0);
			});
			vigia.setDaemon(true);
			vigia.start();
		}
	}

	/** stubs/server: ao lado das classes compiladas (target/test-classes) ou na pasta atual. */
	static File pastaSql() throws Exception {
		File classes = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		File pasta = new File(classes.getParentFile().getParentFile(), "stubs/server");
		if (new File(pasta, "schema.sql").isFile()) return pasta;
		return new File("stubs/server");
	}

	static void atende(ServicoVerbaPad servico, HttpExchange troca) {
		try {
			if (!troca.getRequestMethod().equalsIgnoreCase("POST")) {
				responde(troca, 405, "");
				return;
			}
			byte[] pedido;
			try (InputStream in = troca.getRequestBody()) {
				pedido = in.readAllBytes();
			}
			String metodo;
			Map<String, String> pars = new LinkedHashMap<>();
			try {
				metodo = lePedido(pedido, pars);
			} catch (Exception e) {
				responde(troca, 500, falta("s:Client", "Pedido SOAP inválido: " + e.getMessage()));
				return;
			}
			String resultado;
			try {
				resultado = servico.chama(metodo, pars);
			} catch (ServicoVerbaPad.MetodoDesconhecido e) {
				responde(troca, 500, falta("s:Client", "Método desconhecido: " + metodo));
				return;
			}
			responde(troca, 200, envelope("<" + metodo + "Response xmlns=\"" + NAMESPACE + "\"><" + metodo + "Result xmlns:i=\""
					+ NS_XSI + "\" xmlns:d=\"http://www.w3.org/2001/XMLSchema\" i:type=\"d:string\">" + escapa(resultado)
					+ "</" + metodo + "Result></" + metodo + "Response>"));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			troca.close();
		}
	}

	/** Devolve o nome do método (primeiro elemento do Body) e põe os parâmetros em pars; nil dá "". */
	static String lePedido(byte[] pedido, Map<String, String> pars) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setExpandEntityReferences(false);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = f.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(pedido));
		Element body = null;
		for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && "Body".equals(n.getLocalName())) body = (Element) n;
		if (body == null) throw new Exception("sem Body");
		Element metodo = primeiroElemento(body);
		if (metodo == null) throw new Exception("Body vazio");
		for (Element p = primeiroElemento(metodo); p != null; p = seguinteElemento(p)) {
			boolean nulo = "true".equals(p.getAttributeNS(NS_XSI, "nil")) || "true".equals(p.getAttributeNS(NS_XSI, "null"));
			pars.put(p.getLocalName(), nulo ? "" : p.getTextContent());
		}
		return metodo.getLocalName();
	}

	static Element primeiroElemento(Node pai) {
		for (Node n = pai.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element) return (Element) n;
		return null;
	}

	static Element seguinteElemento(Node no) {
		for (Node n = no.getNextSibling(); n != null; n = n.getNextSibling())
			if (n instanceof Element) return (Element) n;
		return null;
	}

	static String envelope(String corpo) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
				+ corpo + "</s:Body></s:Envelope>";
	}

	static String falta(String codigo, String texto) {
		return envelope("<s:Fault><faultcode>" + codigo + "</faultcode><faultstring>" + escapa(texto) + "</faultstring></s:Fault>");
	}

	/** Escapa o texto para XML; \r vai como referência para não ser normalizado pelo leitor. */
	static String escapa(String s) {
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (char c : s.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '\r': sb.append("&#13;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	static void responde(HttpExchange troca, int estado, String corpo) throws Exception {
		byte[] b = corpo.getBytes(StandardCharsets.UTF_8);
		troca.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		troca.sendResponseHeaders(estado, b.length == 0 ? -1 : b.length);
		if (b.length > 0) {
			try (OutputStream os = troca.getResponseBody()) {
				os.write(b);
			}
		}
	}
}
