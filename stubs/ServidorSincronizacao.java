// Stands in for the company's sync server (FTP on 127.0.0.1:21, HTTPS on 127.0.0.1:443), which cannot be had here.
package stubs;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.ftpserver.FtpServer;
import org.sqlite.JDBC;

/**
 * Servidor de sincronizacao da empresa, dentro do processo, sobre os seus dados (stubs/dados.sql) e o esquema da
 * base da empresa (stubs/empresa.sql); os caminhos stubs/ sao relativos a pasta do projeto (diretorio de trabalho).
 * <p>
 * Login FTP: SincronizarDadosFTP (linhas 76-77) monta login = codigo + "." + pin e senha = pin + "." + codigo. A regra
 * e codigo = empresa e pin = usuario, ou seja SincronizacaoDadosFTPService.setDados(tempo, empresa +
 * Constantes.IP_DEFAULT_FTP, empresa, usuario, ...): login "empresa.usuario", senha "usuario.empresa", host
 * "empresa.sync-server.example" (porta 21, modo passivo).
 * <p>
 * Os nomes de host apontam para 127.0.0.1 por -Djdk.net.hosts.file=stubs/hosts; o certificado HTTPS e o
 * target/servidor.p12 que build/recursos.sh cria, lido de javax.net.ssl.trustStore e trustStorePassword (o mesmo
 * arquivo em que o cliente confia).
 */
public class ServidorSincronizacao {

	private static final String CHAVE_INSTANCIA = "raldetec.argos.servidorSincronizacao";
	private static final Pattern SECAO = Pattern.compile("-- @(\\S+)(?: (OK|SUSP|BLOCK))?");
	private static FtpServer ftp;
	private static HttpsServer https;
	private static File raiz;
	private static final List<String[]> secoes = new ArrayList<String[]>();
	private static final Map<String, String> usuarios = new LinkedHashMap<String, String>();
	private static final Map<String, String> situacoes = Collections.synchronizedMap(new HashMap<String, String>());
	private static final Map<String, Integer> pedidos = Collections.synchronizedMap(new HashMap<String, Integer>());
	private static final Map<String, Map<String, String>> contatos = Collections.synchronizedMap(new LinkedHashMap<String, Map<String, String>>());
	private static final Map<String, Map<String, String>> recebimentos = Collections.synchronizedMap(new LinkedHashMap<String, Map<String, String>>());

	/**
	 * Sobe o FTP e o HTTPS se ainda nao estao no ar (um servidor deixado por outro class loader, como o do
	 * Robolectric, e parado antes); em toda chamada volta as marcas de usuario aos dados e esquece o registrado.
	 */
	public static synchronized void iniciar() throws Exception {
		if (ftp == null) {
			Object anterior = System.getProperties().get(CHAVE_INSTANCIA);
			if (anterior instanceof AutoCloseable)
				((AutoCloseable) anterior).close();
			lerDados();
			raiz = Files.createTempDirectory("argos-ftp").toFile();
			ftp = CentralFtp.criar(raiz, usuarios.keySet());
			ftp.start();
			https = criarHttps();
			https.start();
			System.getProperties().put(CHAVE_INSTANCIA, (AutoCloseable) ServidorSincronizacao::parar);
		}
		situacoes.clear();
		situacoes.putAll(usuarios);
		pedidos.clear();
		contatos.clear();
		recebimentos.clear();
	}

	public static synchronized void parar() {
		if (ftp != null) {
			ftp.stop();
			https.stop(0);
			ftp = null;
			https = null;
			System.getProperties().remove(CHAVE_INSTANCIA);
		}
	}

	/** situacao: OK, SUSP ou BLOCK, o que usuario.asp responde para esse usuario. */
	public static void marcarUsuario(String empresa, String usuario, String situacao) {
		situacoes.put(empresa + "." + usuario, situacao);
	}

	/** Pedidos importados dos lotes aceitos desse login ("empresa.usuario") desde iniciar(). */
	public static int pedidosImportados(String login) {
		Integer n = pedidos.get(login);
		return n == null ? 0 : n;
	}

	/** Contatos recebidos por AtualizarContatoCliente.asp (campos do JSON), na ordem de chegada. */
	public static List<Map<String, String>> contatos() {
		synchronized (contatos) {
			return new ArrayList<Map<String, String>>(contatos.values());
		}
	}

	/** Recebimentos de cobranca gravados por receberCobranca.asp (campos do JSON), na ordem de chegada. */
	public static List<Map<String, String>> recebimentos() {
		synchronized (recebimentos) {
			return new ArrayList<Map<String, String>>(recebimentos.values());
		}
	}

	private static void lerDados() throws IOException {
		secoes.clear();
		usuarios.clear();
		String[] secao = { "", "" };
		secoes.add(secao);
		for (String linha : Files.readAllLines(Paths.get("stubs", "dados.sql"))) {
			Matcher m = SECAO.matcher(linha);
			if (m.matches()) {
				secao = new String[] { m.group(1), "" };
				secoes.add(secao);
				if (m.group(2) != null)
					usuarios.put(m.group(1), m.group(2));
			} else if (!linha.startsWith("--"))
				secao[1] += linha + "\n";
		}
	}

	/** Gera em zip um Argos.db3 para o login: esquema da empresa, as partes dos dados que lhe cabem e a Sincronizacao. */
	public static synchronized void construirBase(String login, File zip) throws IOException, SQLException {
		if (secoes.isEmpty())
			lerDados();
		String[] partes = login.split("\\.", 2);
		StringBuilder sql = new StringBuilder(new String(Files.readAllBytes(Paths.get("stubs", "empresa.sql")), StandardCharsets.UTF_8));
		for (String[] secao : secoes)
			if (secao[0].isEmpty() || secao[0].equals("*") || login.equals(secao[0]) || login.startsWith(secao[0] + "."))
				sql.append(secao[1]);
		File db = File.createTempFile("Argos", ".db3", raiz);
		try (Connection c = abrir(db); Statement s = c.createStatement()) {
			c.setAutoCommit(false);
			for (String comando : sql.toString().split(";\\s*\n"))
				if (!comando.trim().isEmpty())
					s.execute(comando);
			try (PreparedStatement p = c.prepareStatement("INSERT INTO Sincronizacao (servidor, modo, empresa, usuario, ultimaAtualizacao) VALUES (?, ?, ?, ?, ?)")) {
				p.setString(1, partes[0] + ".sync-server.example");
				p.setString(2, "PASSIVO");
				p.setString(3, partes[0]);
				p.setString(4, partes[1]);
				p.setString(5, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
				p.executeUpdate();
			}
			c.commit();
		}
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
			z.putNextEntry(new ZipEntry("Argos.db3"));
			Files.copy(db.toPath(), z);
			z.closeEntry();
		}
		db.delete();
	}

	/** Veredito de um lote enviado: "OK n pedidos importados" ou "ERR motivo" (sem acento, "-" nem "OK" no motivo). */
	static String analisarLote(String login, File lote) throws IOException {
		File db = File.createTempFile("ArgosPedidos", ".db3", raiz);
		try {
			try (ZipInputStream z = new ZipInputStream(new FileInputStream(lote))) {
				if (z.getNextEntry() == null)
					return "ERR lote nao e um zip com a base de pedidos";
				Files.copy(z, db.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			try (Connection c = abrir(db); Statement s = c.createStatement(); ResultSet r = s.executeQuery("SELECT COUNT(*) FROM Pedido")) {
				int n = r.getInt(1);
				pedidos.merge(login, n, Integer::sum);
				return "OK " + n + " pedidos importados";
			} catch (SQLException e) {
				return "ERR lote sem base de pedidos valida";
			}
		} finally {
			db.delete();
		}
	}

	private static Connection abrir(File db) throws SQLException {
		return new JDBC().connect("jdbc:sqlite:" + db.getAbsolutePath(), new Properties());
	}

	private static HttpsServer criarHttps() throws Exception {
		char[] senha = System.getProperty("javax.net.ssl.trustStorePassword", "argos-teste").toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/servidor.p12"))) {
			ks.load(in, senha);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, senha);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer h = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		h.setHttpsConfigurator(new HttpsConfigurator(ssl));
		h.createContext("/ws/getdate.asp", t -> responder(t, new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date())));
		h.createContext("/argosws/android/usuario.asp", t -> {
			Map<String, String> q = consulta(t);
			String situacao = situacoes.get(q.get("emp") + "." + q.get("usu"));
			responder(t, situacao == null ? "DESCONHECIDO" : situacao);
		});
		h.createContext("/ArgosWS/android/AtualizarContatoCliente.asp", t -> responder(t, gravar(t, contatos, "CodigoCliente")));
		h.createContext("/ws/android/receberCobranca.asp", t -> responder(t, gravar(t, recebimentos, "NumTitulo")));
		return h;
	}

	private static Map<String, String> consulta(HttpExchange t) {
		Map<String, String> q = new HashMap<String, String>();
		String bruta = t.getRequestURI().getRawQuery();
		if (bruta != null)
			for (String par : bruta.split("&")) {
				String[] kv = par.split("=", 2);
				q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		return q;
	}

	/** Grava o JSON pelo identificadorUnico (um reenvio substitui) se vier de um usuario dos dados e tiver o campo. */
	private static String gravar(HttpExchange t, Map<String, Map<String, String>> registros, String campo) throws IOException {
		try {
			Map<String, String> json = new Gson().fromJson(new String(t.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
					new TypeToken<Map<String, String>>() {}.getType());
			String id = json.get("identificadorUnico");
			if (!usuarios.containsKey(json.get("Empresa") + "." + json.get("Usuario")) || json.get(campo) == null || json.get(campo).isEmpty() || id == null || id.isEmpty())
				return "NOK";
			registros.put(id, json);
			return "OK";
		} catch (RuntimeException e) {
			return "NOK";
		}
	}

	private static void responder(HttpExchange t, String texto) throws IOException {
		byte[] b = texto.getBytes(StandardCharsets.UTF_8);
		t.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		t.sendResponseHeaders(200, b.length);
		try (OutputStream o = t.getResponseBody()) {
			o.write(b);
		}
	}
}
