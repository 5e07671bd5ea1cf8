/*
 * Stand-in for the work of the back-office service IVerbaPadService behind VerbaPad: each web
 * method the app calls, done on the SQLite database of the data folder (see Main). Answers are the
 * strings the app's callers parse; errors are "exp_<mensagem>".
 */
package pt.elsif.verbapad.server;

import java.io.File;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

class ServicoVerbaPad {

	static class MetodoDesconhecido extends Exception {
	}

	/** Erro de negócio: a resposta é "exp_" + mensagem. */
	static class Erro extends RuntimeException {
		Erro(String mensagem) {
			super(mensagem);
		}
	}

	static final String DOC_ALTERADO = "O documento foi alterado!";

	// Tabelas que GetTabelas nunca serve
	static final List<String> SO_SERVIDOR = List.of("senhas", "impressoesdoc", "imagens");

	private final Connection bd;
	private final File pastaDados;
	private final File pastaFicheiros;

	ServicoVerbaPad(File pastaDados, File pastaSql) throws Exception {
		this.pastaDados = pastaDados;
		this.pastaFicheiros = new File(pastaDados, "ficheiros");
		pastaFicheiros.mkdirs();
		bd = DriverManager.getConnection("jdbc:sqlite:" + new File(pastaDados, "verbapad.db").getAbsolutePath());
		bd.setAutoCommit(false);
		if (valor("select count(*) from sqlite_master where type='table' and name='ParamGeral'").toString().equals("0")) {
			executaScript(new File(pastaSql, "schema.sql"));
			executaScript(new File(pastaSql, "data.sql"));
			bd.commit();
		}
	}

	/** Corre as instruções do ficheiro, separadas por ';' fora de texto e de comentários "--". */
	private void executaScript(File ficheiro) throws Exception {
		String sql = new String(Files.readAllBytes(ficheiro.toPath()), StandardCharsets.UTF_8);
		StringBuilder instrucao = new StringBuilder();
		boolean texto = false;
		try (Statement st = bd.createStatement()) {
			for (int i = 0; i < sql.length(); i++) {
				char c = sql.charAt(i);
				if (!texto && c == '-' && i + 1 < sql.length() && sql.charAt(i + 1) == '-') {
					while (i < sql.length() && sql.charAt(i) != '\n') i++;
					continue;
				}
				if (c == '\'') texto = !texto;
				if (!texto && c == ';') {
					st.executeUpdate(instrucao.toString());
					instrucao.setLength(0);
				} else instrucao.append(c);
			}
		}
	}

	/** Responde ao método; as alterações de um pedido ficam todas ou nenhuma. */
	String chama(String metodo, Map<String, String> p) throws MetodoDesconhecido {
		switch (metodo) {
			case "IsAlive":
				return s(p, "In");
			case "Init":
			case "LicCheckIn":
			case "LicLogoff":
				// Licença: recusada sempre ("Licença Inválida")
				return "-1";
		}
		synchronized (this) {
			try {
				String r = executa(metodo, p);
				bd.commit();
				return r;
			} catch (MetodoDesconhecido e) {
				throw e;
			} catch (Exception e) {
				try {
					bd.rollback();
				} catch (SQLException e2) {
				}
				if (!(e instanceof Erro)) e.printStackTrace();
				return "exp_" + e.getMessage();
			}
		}
	}

	private String executa(String metodo, Map<String, String> p) throws Exception {
		switch (metodo) {
			case "CheckPassword": return checkPassword(p);
			case "SetPin": return setPin(p);
			case "GetListaEstadoCli": return getListaEstadoCli();
			case "MudaMesa": return mudaMesa(p);
			case "MudaDescMesa": return mudaDescMesa(p);
			case "InsertLinhaMovProComp": return insertLinhaMovProComp(p);
			case "DeleteLinhaMovPro": return deleteLinhaMovPro(p);
			case "AlteraQuantMovPro": return alteraQuantMovPro(p);
			case "PodeEliminarLinha": return podeEliminarLinha(p);
			case "SimulaDocAlteraQuant": return simulaDocAlteraQuant(p);
			case "ValidCodPost": return validCodPost(p);
			case "FechaDocCli2": return fechaDocCli2(p);
			case "DocToPrinter": return docToPrinter(p);
			case "GetPainelPedidosCozinha": return getPainelPedidosCozinha(p);
			case "GetPainelPedidosCliente": return getPainelPedidosCliente(p);
			case "PedidosCozinhaPronto": return pedidosCozinhaPronto(p);
			case "EntregaPedidosProntos": return entregaPedidosProntos(p);
			case "CheckPedidosProntos": return checkPedidosProntos(p);
			case "GetTabelas": return getTabelas(p);
			case "GetFileChunk": return getFileChunk(p);
			case "KillFile": return killFile(p);
			default: throw new MetodoDesconhecido();
		}
	}

	// Utilizadores ----------------------------------------------------------------------------

	private String checkPassword(Map<String, String> p) throws SQLException {
		Map<String, Object> u = linha("select UtilConfGeral.Utilizador, ifnull(Senhas.Password,'') as Password from UtilConfGeral"
				+ " left join Senhas on Senhas.Utilizador = UtilConfGeral.Utilizador where UtilConfGeral.Login = ?", s(p, "uidvalid"));
		if (u == null) return "Utilizador inexistente!";
		return s(u, "Password").equals(s(p, "pwdvalid")) ? "ok" : "Password inválida!";
	}

	private String setPin(Map<String, String> p) throws SQLException {
		String pin = s(p, "Pin");
		if (!pin.equals("EMPTY") && !pin.matches("[0-9]{4}")) throw new Erro("O pin tem que ter quatro dígitos!");
		if (exec("update UtilConfGeral set Pin = ? where Utilizador = ?", pin.equals("EMPTY") ? "" : pin, s(p, "Utilizador")) == 0)
			throw new Erro("Utilizador inexistente!");
		return pin;
	}

	// Mesas -----------------------------------------------------------------------------------

	private String getListaEstadoCli() throws SQLException {
		Object alt = valor("select AltMesaTalao from ParamGeral order by NumRegisto limit 1");
		StringBuilder sb = new StringBuilder();
		for (Map<String, Object> m : consulta("select Codigo, Descricao, TempDesc, ImgUse from Clientes where Diversos = '1' order by Codigo")) {
			String desc = s(m, "TempDesc").trim().isEmpty() ? s(m, "Descricao") : s(m, "TempDesc");
			sb.append(limpa(s(m, "Codigo"))).append(';').append(limpa(desc)).append(';').append(s(m, "ImgUse")).append(';')
					.append(alt == null ? "1" : alt.toString()).append("<@>");
		}
		return sb.toString();
	}

	private String mudaDescMesa(Map<String, String> p) throws SQLException {
		Map<String, Object> cli = cliente(s(p, "Cliente"));
		if (!s(p, "NovaDesc").equals("no_change"))
			exec("update Clientes set TempDesc = ? where Codigo = ?", limpa(s(p, "NovaDesc")).trim(), s(cli, "Codigo"));
		return "ok";
	}

	private String mudaMesa(Map<String, String> p) throws SQLException {
		String origem = s(p, "Cliente");
		Map<String, Object> destino = cliente(s(p, "NovoCliente"));
		if (origem.equals(s(destino, "Codigo"))) throw new Erro("A mesa de destino é a mesma!");
		if (exec("update MovProduto set Cliente = ? where Cliente = ? and Fechado = 'N'", s(destino, "Codigo"), origem) == 0)
			throw new Erro("A mesa " + origem + " não tem lançamentos!");
		exec("update HistoricoCopa set Cliente = ?, CliDesc = ?, CliDescOutra = ? where Cliente = ? and Entregue <> 'S'",
				s(destino, "Codigo"), s(destino, "Descricao"), descOutra(destino), origem);
		actualizaMesa(origem, false);
		actualizaMesa(s(destino, "Codigo"), false);
		return "ok";
	}

	private Map<String, Object> cliente(String codigo) throws SQLException {
		Map<String, Object> cli = linha("select * from Clientes where Codigo = ?", codigo);
		if (cli == null) throw new Erro("Mesa/cliente inexistente: " + codigo);
		return cli;
	}

	/** Estado da mesa: L sem linhas abertas (o nome temporário sai), O com linhas, C consulta impressa. */
	private void actualizaMesa(String cliente, boolean consulta) throws SQLException {
		if (valor("select count(*) from MovProduto where Cliente = ? and Fechado = 'N'", cliente).toString().equals("0"))
			exec("update Clientes set ImgUse = 'L', TempDesc = '' where Codigo = ?", cliente);
		else exec("update Clientes set ImgUse = ? where Codigo = ?", consulta ? "C" : "O", cliente);
	}

	// Linhas do documento aberto --------------------------------------------------------------

	private String insertLinhaMovProComp(Map<String, String> p) throws SQLException {
		Map<String, Object> cli = cliente(s(p, "Cliente"));
		Map<String, Object> pro = produto(s(p, "Produto"));
		double quant = numero(s(p, "Quantidade"));
		if (quant <= 0) throw new Erro("Quantidade inválida!");
		String util = s(p, "Utilizador");
		int lancadoObs = (int) numero(s(p, "LancadoObs"));
		String princ = s(p, "IdentificaProPrinc");
		String pedido = s(p, "NumeroPedidoCopa").trim();

		List<Map<String, Object>> comps = new ArrayList<>();
		for (String c : s(p, "ListaProComp").split(";")) {
			if (c.trim().isEmpty() || c.endsWith("noprod")) continue;
			Map<String, Object> comp = linha("select Composicao.Quantidade as QuantComp, Composicao.Preco as PrecoComp, Produtos.*"
					+ " from Composicao inner join Produtos on Produtos.Codigo = Composicao.ProdutoComp"
					+ " where Composicao.Produto = ? and Composicao.ProdutoComp = ?", s(pro, "Codigo"), c.trim());
			if (comp == null) throw new Erro("O produto " + c.trim() + " não faz parte da composição de " + s(pro, "Codigo") + "!");
			comps.add(comp);
		}

		// Uma nota vai para a zona da linha principal
		String zona = s(pro, "ZonaCopa");
		if (zona.isEmpty() && lancadoObs == 1 && !princ.isEmpty()) {
			Object z = valor("select Produtos.ZonaCopa from MovProduto inner join Produtos on Produtos.Codigo = MovProduto.Codigo"
					+ " where MovProduto.Identifica = ? and MovProduto.Fechado = 'N'", princ);
			if (z != null) zona = z.toString();
		}
		boolean copa = !zona.isEmpty();
		for (Map<String, Object> c : comps) copa |= !s(c, "ZonaCopa").isEmpty();
		if (copa && pedido.isEmpty()) pedido = proximoPedido();

		Object precario = valor("select Precario from UtilConfGeral where Utilizador = ?", util);
		int n = precario == null ? 1 : (int) numero(precario.toString());
		double preco = d(pro, "PrecoVenda" + (n >= 1 && n <= 4 ? n : 1));
		String obs = s(p, "ObsLinha").replace("<@rn>", "\r\n");

		Map<String, Object> linha = insereLinha(cli, pro, quant, preco, obs, lancadoObs, princ, pedido, util, s(p, "TipoMov"));
		if (!zona.isEmpty()) insereCopa(linha, cli, quant, "N", zona, pedido, data());
		for (Map<String, Object> c : comps) {
			Map<String, Object> filho = insereLinha(cli, c, quant * d(c, "QuantComp"), d(c, "PrecoComp"), "", 0,
					s(linha, "Identifica"), pedido, util, s(p, "TipoMov"));
			if (!s(c, "ZonaCopa").isEmpty()) insereCopa(filho, cli, d(filho, "QuantNormal"), "N", s(c, "ZonaCopa"), pedido, data());
		}
		actualizaMesa(s(cli, "Codigo"), false);

		return "ok_" + s(linha, "NumRegisto") + ";cod_" + limpa(s(linha, "Codigo")) + ";dsc_" + limpa(s(linha, "Descricao"))
				+ ";qt_" + fmt(quant) + ";obs_" + limpa(obs) + ";id_" + s(linha, "Identifica") + ";lobs_" + lancadoObs
				+ ";idproprinc_" + princ + ";tot_" + fmt(d(linha, "TotalLinha")) + ";npcop_" + pedido;
	}

	private Map<String, Object> produto(String codigo) throws SQLException {
		Map<String, Object> pro = linha("select * from Produtos where Codigo = ?", codigo);
		if (pro == null) throw new Erro("Produto inexistente: " + codigo);
		return pro;
	}

	private Map<String, Object> insereLinha(Map<String, Object> cli, Map<String, Object> pro, double quant, double preco, String obs,
			int lancadoObs, String princ, String pedido, String util, String tipoMov) throws SQLException {
		Map<String, Object> v = new LinkedHashMap<>();
		v.put("Cliente", s(cli, "Codigo"));
		v.put("Codigo", s(pro, "Codigo"));
		v.put("Descricao", s(pro, "Descricao"));
		v.put("ObsLinha", obs);
		v.put("QuantNormal", arred(quant, 4));
		v.put("PrecoAplicado", preco);
		v.put("TotalLinha", arred(quant * preco, 2));
		v.put("LancadoObs", lancadoObs);
		v.put("Identifica", UUID.randomUUID().toString());
		v.put("IdentificaProPrinc", princ);
		v.put("RestNumeroPedido", pedido);
		v.put("Utilizador", util);
		v.put("TipoMov", tipoMov);
		v.put("Fechado", "N");
		v.put("Unidade", s(pro, "Unidade"));
		v.put("IvaTabela", s(pro, "IvaTabela"));
		v.put("DataSys", agora());
		v.put("NumRegisto", insere("MovProduto", v));
		return v;
	}

	private String proximoPedido() throws SQLException {
		return valor("select ifnull(max(cast(NumeroPedido as integer)), 0) + 1 from HistoricoCopa where DataPedido = ?", data()).toString();
	}

	/** Linha de pedido à cozinha/copa para a linha do documento (anulacao 'S' = quantidade anulada). */
	private void insereCopa(Map<String, Object> linha, Map<String, Object> cli, double quant, String anulacao, String zona,
			String pedido, String dataPedido) throws SQLException {
		Object login = valor("select Login from UtilConfGeral where Utilizador = ?", s(linha, "Utilizador"));
		Map<String, Object> v = new LinkedHashMap<>();
		v.put("NumeroPedido", pedido);
		v.put("DataPedido", dataPedido);
		v.put("HoraPedido", LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm")));
		v.put("Cliente", s(cli, "Codigo"));
		v.put("CliDesc", s(cli, "Descricao"));
		v.put("CliDescOutra", descOutra(cli));
		v.put("Utilizador", s(linha, "Utilizador"));
		v.put("UtilDesc", login == null ? "" : login.toString());
		v.put("Produto", s(linha, "Codigo"));
		v.put("Descricao", s(linha, "Descricao"));
		v.put("IdentificaMovPro", s(linha, "Identifica"));
		v.put("ObsLinha", s(linha, "ObsLinha"));
		v.put("Quantidade", arred(quant, 4));
		v.put("Anulacao", anulacao);
		v.put("DataSys", agora());
		v.put("Zona", zona);
		insere("HistoricoCopa", v);
		actualizaTodoPronto(pedido, dataPedido);
	}

	private static String descOutra(Map<String, Object> cli) {
		return s(cli, "TempDesc").trim().isEmpty() ? s(cli, "DescricaoOutra") : s(cli, "TempDesc");
	}

	/** TodoPronto = 1 quando todas as linhas não anuladas do pedido estão disponíveis. */
	private void actualizaTodoPronto(String pedido, String dataPedido) throws SQLException {
		Map<String, Object> c = linha("select count(*) as Validas, sum(case when Disponivel = 'S' then 0 else 1 end) as Pendentes"
				+ " from HistoricoCopa where NumeroPedido = ? and DataPedido = ? and Anulacao <> 'S'", pedido, dataPedido);
		boolean pronto = d(c, "Validas") > 0 && d(c, "Pendentes") == 0;
		exec("update HistoricoCopa set TodoPronto = ? where NumeroPedido = ? and DataPedido = ?", pronto ? 1 : 0, pedido, dataPedido);
	}

	/** Zona da cozinha da linha: a do produto ou, numa nota, a do produto da linha principal. */
	private String zonaLinha(Map<String, Object> linha) throws SQLException {
		Object z = valor("select ZonaCopa from Produtos where Codigo = ?", s(linha, "Codigo"));
		if ((z == null || z.toString().isEmpty()) && d(linha, "LancadoObs") == 1)
			z = valor("select Produtos.ZonaCopa from MovProduto inner join Produtos on Produtos.Codigo = MovProduto.Codigo"
					+ " where MovProduto.Identifica = ?", s(linha, "IdentificaProPrinc"));
		return z == null ? "" : z.toString();
	}

	private void anulaCopa(String identifica) throws SQLException {
		for (Map<String, Object> m : consulta("select distinct NumeroPedido, DataPedido from HistoricoCopa where IdentificaMovPro = ?", identifica)) {
			exec("update HistoricoCopa set Anulacao = 'S' where IdentificaMovPro = ? and Entregue <> 'S'", identifica);
			actualizaTodoPronto(s(m, "NumeroPedido"), s(m, "DataPedido"));
		}
	}

	private String deleteLinhaMovPro(Map<String, String> p) throws SQLException {
		String cli = s(p, "Terceiro");
		int apagadas = 0;
		for (String nr : s(p, "listaNumRegisto").split(";")) {
			if (nr.trim().isEmpty()) continue;
			Map<String, Object> l = linha("select * from MovProduto where NumRegisto = ? and Cliente = ? and Fechado = 'N'", (int) numero(nr), cli);
			if (l == null) throw new Erro(DOC_ALTERADO);
			anulaCopa(s(l, "Identifica"));
			apagadas += exec("delete from MovProduto where NumRegisto = ?", s(l, "NumRegisto"));
		}
		if (apagadas == 0) throw new Erro("Não foram indicadas linhas a apagar!");
		actualizaMesa(cli, false);
		return "ok";
	}

	private String alteraQuantMovPro(Map<String, String> p) throws SQLException {
		Map<String, Object> l = linha("select * from MovProduto where NumRegisto = ? and Fechado = 'N'", (int) numero(s(p, "numRegisto")));
		if (l == null) throw new Erro("docalterado");
		double delta = numero(s(p, "Quant"));
		boolean incrementa = s(p, "Incrementa").equalsIgnoreCase("true");
		double nova = arred(d(l, "QuantNormal") + (incrementa ? delta : -delta), 4);
		boolean mudaObs = !s(p, "Obs").equals("_nochange");
		String obs = mudaObs ? s(p, "Obs").replace("<@rn>", "\r\n") : s(l, "ObsLinha");
		double preco = d(l, "PrecoAplicado");
		double total = 0;

		if (nova <= 0.00005) {
			nova = 0;
			anulaCopa(s(l, "Identifica"));
			exec("delete from MovProduto where NumRegisto = ?", s(l, "NumRegisto"));
		} else {
			total = arred(nova * preco, 2);
			String zona = zonaLinha(l);
			String pedido = s(l, "RestNumeroPedido");
			if (!zona.isEmpty() && delta > 0) {
				// O aumento vai à cozinha no mesmo pedido; a diminuição vai como quantidade anulada
				Object dataPedido = valor("select DataPedido from HistoricoCopa where IdentificaMovPro = ? order by NumRegistoHC desc limit 1",
						s(l, "Identifica"));
				if (pedido.isEmpty()) pedido = proximoPedido();
				l.put("ObsLinha", obs);
				insereCopa(l, cliente(s(l, "Cliente")), delta, incrementa ? "N" : "S", zona, pedido,
						dataPedido == null ? data() : dataPedido.toString());
			}
			exec("update MovProduto set QuantNormal = ?, TotalLinha = ?, ObsLinha = ?, RestNumeroPedido = ? where NumRegisto = ?",
					nova, total, obs, pedido, s(l, "NumRegisto"));
		}
		actualizaMesa(s(l, "Cliente"), false);
		return fmt(nova) + ";" + fmt(preco) + ";" + fmt(total) + ";" + (mudaObs ? limpa(obs) : "_nochange");
	}

	private String podeEliminarLinha(Map<String, String> p) throws SQLException {
		return valor("select count(*) from HistoricoCopa where IdentificaMovPro = ? and Disponivel = 'S' and Anulacao <> 'S'",
				s(p, "id")).toString();
	}

	// Fecho do documento ----------------------------------------------------------------------

	/** Lê "N<NumRegisto>:<quantidade>;..." em pares (linha aberta, quantidade). */
	private List<Object[]> linhasQuant(String lista, String cliente) throws SQLException {
		List<Object[]> r = new ArrayList<>();
		for (String item : lista.split(";")) {
			item = item.trim();
			if (item.isEmpty()) continue;
			int dp = item.indexOf(':');
			if (!item.startsWith("N") || dp < 0) throw new Erro("Lista de linhas inválida: " + item);
			Map<String, Object> l = cliente == null
					? linha("select * from MovProduto where NumRegisto = ? and Fechado = 'N'", (int) numero(item.substring(1, dp)))
					: linha("select * from MovProduto where NumRegisto = ? and Cliente = ? and Fechado = 'N'", (int) numero(item.substring(1, dp)), cliente);
			if (l == null) throw new Erro(DOC_ALTERADO);
			r.add(new Object[] { l, numero(item.substring(dp + 1)) });
		}
		return r;
	}

	private String simulaDocAlteraQuant(Map<String, String> p) throws SQLException {
		StringBuilder sb = new StringBuilder();
		double totDoc = 0;
		for (Object[] lq : linhasQuant(s(p, "listasimula"), null)) {
			@SuppressWarnings("unchecked")
			Map<String, Object> l = (Map<String, Object>) lq[0];
			double unit = d(l, "QuantNormal") > 0 ? d(l, "TotalLinha") / d(l, "QuantNormal") : d(l, "PrecoAplicado");
			double tot = arred((Double) lq[1] * unit, 2);
			totDoc += tot;
			sb.append("li:").append(s(l, "NumRegisto")).append(':').append(fmt(tot)).append(';');
		}
		return sb.append("totdoc:").append(fmt(arred(totDoc, 2))).toString();
	}

	private String validCodPost(Map<String, String> p) throws SQLException {
		String cp = s(p, "codpost").trim();
		if (cp.isEmpty() || valor("select Codigo from v_TabPostal where Codigo = ?", cp) != null) return "ok";
		throw new Erro("Código postal inexistente: " + cp);
	}

	private String fechaDocCli2(Map<String, String> p) throws SQLException {
		String tipo = s(p, "TipoMov");
		Map<String, Object> tipoMov = linha("select * from TabTipoMov where Codigo = ?", tipo);
		if (tipoMov == null) throw new Erro("Tipo de documento inexistente: " + tipo);
		Map<String, Object> util = linha("select * from UtilConfGeral where Utilizador = ?", s(p, "Utilizador"));
		if (util == null) throw new Erro("Utilizador inexistente!");
		// A consulta de mesa (GuiaTransp do utilizador) não fecha as linhas
		boolean consulta = tipo.equals(s(util, "GuiaTransp"));
		String cliente = s(p, "Cliente");
		List<Object[]> itens = linhasQuant(s(p, "ListaNumRegQuantFechar"), cliente);
		// Uma linha enviada com quantidade 0 não foi escolhida: fica fora do documento
		itens.removeIf(lq -> (Double) lq[1] == 0);
		if (itens.isEmpty()) throw new Erro("Não assinalou produtos para encerrar!");

		String data = data();
		String ano = data.substring(0, 4);
		int numero = Integer.parseInt(valor("select ifnull(max(Numero), 0) + 1 from MovCliente where Tipo = ? and substr(Data, 1, 4) = ?",
				tipo, ano).toString());
		Map<String, Double> brutoPorIva = new TreeMap<>();
		for (Object[] lq : itens) {
			@SuppressWarnings("unchecked")
			Map<String, Object> l = (Map<String, Object>) lq[0];
			double quant = (Double) lq[1];
			if (quant <= 0 || quant > d(l, "QuantNormal") + 0.00005) throw new Erro(DOC_ALTERADO);
			Object taxa = valor("select Taxa from TabIva where Codigo = ?", s(l, "IvaTabela"));
			Map<String, Object> v = new LinkedHashMap<>(l);
			v.remove("NumRegisto");
			v.put("QuantNormal", quant);
			v.put("TotalLinha", arred(quant * d(l, "PrecoAplicado"), 2));
			v.put("Fechado", "S");
			v.put("Tipo", tipo);
			v.put("Numero", numero);
			v.put("Data", data);
			v.put("IvaTaxa", taxa == null ? 0 : taxa);
			v.put("DataSys", agora());
			insere("MovProduto", v);
			brutoPorIva.merge(s(l, "IvaTabela"), (Double) v.get("TotalLinha"), Double::sum);
			if (!consulta) {
				double resto = arred(d(l, "QuantNormal") - quant, 4);
				if (resto <= 0.00005) exec("delete from MovProduto where NumRegisto = ?", s(l, "NumRegisto"));
				else exec("update MovProduto set QuantNormal = ?, TotalLinha = ? where NumRegisto = ?", resto,
						arred(resto * d(l, "PrecoAplicado"), 2), s(l, "NumRegisto"));
			}
		}
		if (brutoPorIva.size() > 6) throw new Erro("O documento tem mais de seis taxas de IVA!");

		Map<String, Object> v = new LinkedHashMap<>();
		double valor = 0, iva = 0;
		int i = 1;
		for (Map.Entry<String, Double> e : brutoPorIva.entrySet()) {
			Map<String, Object> tab = linha("select * from TabIva where Codigo = ?", e.getKey());
			double taxa = tab == null ? 0 : d(tab, "Taxa");
			double liquido = arred(e.getValue() / (1 + taxa / 100), 2);
			v.put("TabIva" + i, e.getKey());
			v.put("TabIva" + i + "MotivoIse", tab == null ? "" : s(tab, "MotivoIse"));
			v.put("TaxIva" + i, taxa);
			v.put("Valor" + i, liquido);
			v.put("ValIva" + i, arred(e.getValue() - liquido, 2));
			valor += liquido;
			iva += arred(e.getValue() - liquido, 2);
			i++;
		}
		Map<String, Object> emp = linha("select * from ParamGeral order by NumRegisto limit 1");
		Object cpDesc = valor("select Descricao from v_TabPostal where Codigo = ?", s(p, "CliFechaCodPostal"));
		String numDocAT = tipo + " " + ano + "/" + numero;
		String atcud = "0-" + numero;
		double total = arred(valor + iva, 2);
		v.put("Cliente", cliente);
		v.put("Codigo", s(p, "CliFecha"));
		v.put("Descricao", s(p, "CliFechaDesc"));
		v.put("Morada", s(p, "CliFechaMorada"));
		v.put("Local", s(p, "CliFechaLocal"));
		v.put("CodPostal", s(p, "CliFechaCodPostal"));
		v.put("CodPostalDesc", cpDesc == null ? "" : cpDesc.toString());
		v.put("Deferencia", s(p, "CliFechaDefere"));
		v.put("Contribuinte", s(p, "CliFechaContrib"));
		v.put("Pais", s(p, "CliFechaPais"));
		v.put("LocalCarga", s(p, "LocalCarga"));
		v.put("LocalDescarga", s(p, "LocalDescarga"));
		v.put("PagaComo", s(p, "CliPagaComo"));
		v.put("Entregou", numero(s(p, "Entregou")));
		v.put("Observa", s(p, "Observacoes").replace("<@rn>", "\r\n"));
		v.put("SujeitoPassivo", s(p, "iSujeitoPassivo"));
		v.put("MbWayTlm", s(p, "iMbWayTlm"));
		v.put("Data", data);
		v.put("Tipo", tipo);
		v.put("TipoDesc", s(tipoMov, "Descricao"));
		v.put("TipoMovClassifica", s(tipoMov, "Classifica"));
		v.put("Numero", numero);
		v.put("Vendedor", s(util, "Utilizador"));
		v.put("VendedorDesc", s(util, "Login"));
		v.put("Valor", arred(valor, 2));
		v.put("Iva", arred(iva, 2));
		v.put("TotalDoc", total);
		v.put("NotaCertificacao", s(emp, "Certificacao"));
		v.put("DataSys", agora());
		v.put("NumDocAT", numDocAT);
		v.put("ATCUD", atcud);
		v.put("QRCode", "A:" + s(emp, "ContribuinteEmpresa") + "*B:" + (s(p, "CliFechaContrib").isEmpty() ? "999999990" : s(p, "CliFechaContrib"))
				+ "*C:" + (s(p, "CliFechaPais").isEmpty() ? "PT" : s(p, "CliFechaPais")) + "*D:" + s(tipoMov, "Classifica")
				+ "*F:" + data.replace("-", "") + "*G:" + numDocAT + "*H:" + atcud + "*N:" + fmt(arred(iva, 2)) + "*O:" + fmt(total));
		insere("MovCliente", v);

		if (s(p, "iSetRGPD").equals("1"))
			exec("update Clientes set RGPD = ? where Codigo = ?", (int) numero(s(p, "iRGPD_Value")), s(p, "CliFecha"));
		actualizaMesa(cliente, consulta);
		return tipo + ";" + numero + ";" + data;
	}

	private String docToPrinter(Map<String, String> p) throws SQLException {
		if (valor("select count(*) from Printers where MachineName = ? and PrinterName = ?", s(p, "MachineName"), s(p, "Printer")).toString().equals("0"))
			throw new Erro("Impressora inexistente: " + s(p, "MachineName") + " / " + s(p, "Printer"));
		if (valor("select count(*) from MovCliente where Tipo = ? and Numero = ? and substr(Data, 1, 4) = ?", s(p, "Tipo"), s(p, "Numero"),
				s(p, "Ano")).toString().equals("0"))
			throw new Erro("Documento inexistente: " + s(p, "Tipo") + " " + s(p, "Ano") + "/" + s(p, "Numero"));
		Map<String, Object> v = new LinkedHashMap<>();
		v.put("DataSys", agora());
		for (String k : new String[] { "Utilizador", "MachineName", "Printer", "Tipo", "Numero", "Ano" }) v.put(k, s(p, k));
		insere("ImpressoesDoc", v);
		return "ok";
	}

	// Cozinha e copa --------------------------------------------------------------------------

	/** Condição "Zona in (...)" para a lista de zonas separadas por ';' ('' = todas). */
	private static String zonas(String lista, List<Object> args) {
		StringBuilder sb = new StringBuilder();
		for (String z : lista.split(";")) {
			if (z.trim().isEmpty()) continue;
			sb.append(sb.length() == 0 ? " and Zona in (?" : ", ?");
			args.add(z.trim());
		}
		return sb.length() == 0 ? "" : sb.append(")").toString();
	}

	private String getPainelPedidosCozinha(Map<String, String> p) throws Exception {
		List<Object> args = new ArrayList<>();
		String where = "Entregue <> 'S'" + zonas(s(p, "Zona"), args);
		if (s(p, "paraentrega").equalsIgnoreCase("true")) {
			where += " and Disponivel = 'S' and Anulacao <> 'S' and Utilizador = ?";
			args.add(s(p, "utilizador"));
		}
		return ficheiro(List.of("HistoricoCopa"), List.of(where), List.of(args));
	}

	private String getPainelPedidosCliente(Map<String, String> p) throws Exception {
		List<Object> args = new ArrayList<>();
		String where = "Entregue <> 'S' and Anulacao <> 'S'" + zonas(s(p, "Zona"), args);
		return ficheiro(List.of("HistoricoCopa"), List.of(where), List.of(args));
	}

	private String pedidosCozinhaPronto(Map<String, String> p) throws SQLException {
		String disp = s(p, "disponivel");
		if (!disp.equals("S") && !disp.equals("N")) throw new Erro("Estado inválido: " + disp);
		String dataSys = disp.equals("S") ? agora() : "";
		List<Map<String, Object>> pedidos;
		if (numero(s(p, "nrhistcopa")) > 0) {
			int nr = (int) numero(s(p, "nrhistcopa"));
			pedidos = consulta("select NumeroPedido, DataPedido from HistoricoCopa where NumRegistoHC = ?", nr);
			exec("update HistoricoCopa set Disponivel = ?, DataSysDisponivel = ? where NumRegistoHC = ?", disp, dataSys, nr);
		} else {
			List<Object> args = new ArrayList<>(List.of(disp, dataSys, s(p, "numeropedido"), s(p, "datapedido")));
			exec("update HistoricoCopa set Disponivel = ?, DataSysDisponivel = ? where NumeroPedido = ? and DataPedido = ? and Anulacao <> 'S'"
					+ zonas(s(p, "zonaconfig"), args), args.toArray());
			pedidos = consulta("select distinct NumeroPedido, DataPedido from HistoricoCopa where NumeroPedido = ? and DataPedido = ?",
					s(p, "numeropedido"), s(p, "datapedido"));
		}
		if (pedidos.isEmpty()) throw new Erro("Pedido inexistente!");
		for (Map<String, Object> m : pedidos) actualizaTodoPronto(s(m, "NumeroPedido"), s(m, "DataPedido"));
		return "ok";
	}

	private String entregaPedidosProntos(Map<String, String> p) throws SQLException {
		int n = 0;
		for (String nr : s(p, "listapedidos").split(";"))
			if (!nr.trim().isEmpty()) n += exec("update HistoricoCopa set Entregue = 'S' where NumRegistoHC = ?", (int) numero(nr));
		if (n == 0) throw new Erro("Não foram encontrados os pedidos a entregar!");
		return "ok";
	}

	private String checkPedidosProntos(Map<String, String> p) throws SQLException {
		return valor("select count(*) from HistoricoCopa where Disponivel = 'S' and Anulacao <> 'S' and Entregue <> 'S' and Utilizador = ?",
				s(p, "utilizador")).toString();
	}

	// Tabelas e ficheiros ---------------------------------------------------------------------

	/**
	 * As tabelas de ListaTabelas com as linhas que cumprem os pares k=v de Pars que são colunas da
	 * tabela; tabcodigo/tabdescricao procuram em Codigo/Descricao. MovProduto leva sempre
	 * ECU4_EPagamentos_Configura.
	 */
	private String getTabelas(Map<String, String> p) throws Exception {
		Map<String, String> pars = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (String par : s(p, "Pars").split(";")) {
			int ig = par.indexOf('=');
			if (ig > 0) pars.put(par.substring(0, ig).trim(), par.substring(ig + 1));
		}
		List<String> nomes = new ArrayList<>();
		for (String t : s(p, "ListaTabelas").split(";")) {
			if (t.trim().isEmpty()) continue;
			Object nome = valor("select name from sqlite_master where type = 'table' and lower(name) = lower(?)", t.trim());
			if (nome == null || SO_SERVIDOR.contains(nome.toString().toLowerCase())) throw new Erro("Tabela inexistente: " + t.trim());
			if (!nomes.contains(nome.toString())) nomes.add(nome.toString());
		}
		if (nomes.isEmpty()) throw new Erro("Não foram indicadas tabelas!");
		if (nomes.contains("MovProduto") && !nomes.contains("ECU4_EPagamentos_Configura")) nomes.add("ECU4_EPagamentos_Configura");

		List<String> wheres = new ArrayList<>();
		List<List<Object>> args = new ArrayList<>();
		for (String nome : nomes) {
			List<String> colunas = new ArrayList<>();
			for (Map<String, Object> c : consulta("select name from pragma_table_info(?)", nome)) colunas.add(s(c, "name").toLowerCase());
			StringBuilder w = new StringBuilder("1 = 1");
			List<Object> a = new ArrayList<>();
			List<String> pesquisa = new ArrayList<>();
			for (Map.Entry<String, String> par : pars.entrySet()) {
				String k = par.getKey().toLowerCase();
				String coluna = k.equals("tabcodigo") ? "codigo" : k.equals("tabdescricao") ? "descricao" : null;
				if (coluna != null) {
					if (!par.getValue().isEmpty() && colunas.contains(coluna)) {
						pesquisa.add("\"" + coluna + "\" like ?");
						a.add("%" + par.getValue() + "%");
					}
				} else if (colunas.contains(k)) {
					w.append(" and \"").append(k).append("\" = ?");
					a.add(par.getValue());
				}
			}
			if (!pesquisa.isEmpty()) w.append(" and (").append(String.join(" or ", pesquisa)).append(")");
			wheres.add(w.toString());
			args.add(a);
		}
		return ficheiro(nomes, wheres, args);
	}

	/** Um ficheiro SQLite novo (simples, user_version 0) com as linhas pedidas, em base64. */
	private String ficheiro(List<String> tabelas, List<String> wheres, List<List<Object>> args) throws Exception {
		File tmp = File.createTempFile("transf", ".db", pastaDados);
		tmp.delete();
		bd.commit();
		bd.setAutoCommit(true);
		try {
			exec("attach database ? as saida", tmp.getAbsolutePath());
			try {
				for (int i = 0; i < tabelas.size(); i++) {
					// Sem autoincrement, para o ficheiro não levar sqlite_sequence
					String sql = valor("select sql from sqlite_master where type = 'table' and name = ?", tabelas.get(i)).toString()
							.replaceAll("(?i)\\s+autoincrement", "");
					exec("create table saida.\"" + tabelas.get(i) + "\" " + sql.substring(sql.indexOf('(')));
					exec("insert into saida.\"" + tabelas.get(i) + "\" select * from main.\"" + tabelas.get(i) + "\" where " + wheres.get(i),
							args.get(i).toArray());
				}
			} finally {
				exec("detach database saida");
			}
			return Base64.getEncoder().encodeToString(Files.readAllBytes(tmp.toPath()));
		} finally {
			bd.setAutoCommit(false);
			tmp.delete();
		}
	}

	private File ficheiroServido(String nome) {
		return new File(pastaFicheiros, new File(nome).getName());
	}

	private String getFileChunk(Map<String, String> p) throws Exception {
		File f = ficheiroServido(s(p, "db_filename"));
		if (!f.isFile()) throw new Erro("Ficheiro inexistente: " + s(p, "db_filename"));
		long inicio = (long) numero(s(p, "StartIndex"));
		try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
			if (inicio >= raf.length()) return "";
			byte[] b = new byte[(int) Math.min(Math.max(0, (long) numero(s(p, "Length"))), raf.length() - inicio)];
			raf.seek(inicio);
			raf.readFully(b);
			return Base64.getEncoder().encodeToString(b);
		}
	}

	private String killFile(Map<String, String> p) {
		ficheiroServido(s(p, "db_filename")).delete();
		return "ok";
	}

	// Acesso à base de dados ------------------------------------------------------------------

	private PreparedStatement prepara(String sql, Object... a) throws SQLException {
		PreparedStatement ps = bd.prepareStatement(sql);
		for (int i = 0; i < a.length; i++) ps.setObject(i + 1, a[i]);
		return ps;
	}

	private List<Map<String, Object>> consulta(String sql, Object... a) throws SQLException {
		List<Map<String, Object>> r = new ArrayList<>();
		try (PreparedStatement ps = prepara(sql, a); ResultSet rs = ps.executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				Map<String, Object> m = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
				for (int i = 1; i <= md.getColumnCount(); i++) m.put(md.getColumnLabel(i), rs.getObject(i));
				r.add(m);
			}
		}
		return r;
	}

	private Map<String, Object> linha(String sql, Object... a) throws SQLException {
		List<Map<String, Object>> r = consulta(sql, a);
		return r.isEmpty() ? null : r.get(0);
	}

	private Object valor(String sql, Object... a) throws SQLException {
		try (PreparedStatement ps = prepara(sql, a); ResultSet rs = ps.executeQuery()) {
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	private int exec(String sql, Object... a) throws SQLException {
		try (PreparedStatement ps = prepara(sql, a)) {
			return ps.executeUpdate();
		}
	}

	private long insere(String tabela, Map<String, Object> v) throws SQLException {
		String sql = "insert into " + tabela + " (" + String.join(", ", v.keySet()) + ") values (" + "?, ".repeat(v.size() - 1) + "?)";
		exec(sql, v.values().toArray());
		return ((Number) valor("select last_insert_rowid()")).longValue();
	}

	// Valores ---------------------------------------------------------------------------------

	static String s(Map<String, ?> m, String k) {
		Object o = m.get(k);
		return o == null ? "" : o.toString();
	}

	static double d(Map<String, ?> m, String k) {
		Object o = m.get(k);
		return o instanceof Number ? ((Number) o).doubleValue() : numero(o == null ? "" : o.toString());
	}

	/** Número enviado como texto: aceita ',' ou '.' decimal e ignora espaços. */
	static double numero(String s) {
		String t = s.replace(" ", "").replace("\u00a0", "");
		if (t.isEmpty()) return 0;
		int v = t.lastIndexOf(','), pt = t.lastIndexOf('.');
		if (v >= 0 && pt >= 0) t = v > pt ? t.replace(".", "").replace(',', '.') : t.replace(",", "");
		else if (v >= 0) t = t.replace(',', '.');
		try {
			return Double.parseDouble(t);
		} catch (NumberFormatException e) {
			throw new Erro("Valor numérico inválido: " + s);
		}
	}

	static double arred(double x, int casas) {
		return BigDecimal.valueOf(x).setScale(casas, RoundingMode.HALF_UP).doubleValue();
	}

	static String fmt(double x) {
		return BigDecimal.valueOf(x).setScale(4, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
	}

	/** Os campos das respostas não podem levar ';' nem o separador "<@>". */
	static String limpa(String s) {
		return s.replace("<@>", "").replace(';', ',');
	}

	static String data() {
		return LocalDate.now().toString();
	}

	static String agora() {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}
}
