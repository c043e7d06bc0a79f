package raldetec.argos;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import mob10.android.framework.bd.Repositorio;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the tests that touch files or databases. The code names the app's folder by the device
 * path /data/data/raldetec.argos, while Robolectric gives each test a fresh data folder: before each
 * test that path becomes a link to this test's folder, so both name the same files.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BaseTeste {
	protected static final String PASTA_BD = "/data/data/raldetec.argos/databases/";
	protected static final String VENDEDOR = "Vendedor Teste";
	protected static final String EMPRESA = "Empresa Teste";
	protected static final String ULTIMA_ATUALIZACAO = "2024-01-31 08:05:00";

	@Before
	public void apontarPastaApp() throws Exception {
		Path pasta = Paths.get(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir);
		Path link = Paths.get("/data/data/raldetec.argos");
		Files.createDirectories(pasta.resolve("databases"));
		Files.createDirectories(link.getParent());
		Files.deleteIfExists(link);
		Files.createSymbolicLink(link, pasta);
	}

	/** Repositorio keeps its open databases in a static map, which outlives the test's folder. */
	@After
	public void fecharBancos() {
		for (String nome : new String[] { "Argos.db3", "ArgosPedidos.db3", "ArgosTemp.db3", "ArgosPedidosTemp.db3", "PedidosInicial.db3" }) {
			Repositorio.fecharBD(nome);
		}
	}

	/**
	 * Installs a company's Argos.db3 as a sync leaves it (seller, sync row, settings and the tables the
	 * start-up scripts index), before the app opens it.
	 */
	protected void instalarEmpresa() {
		SQLiteDatabase bd = SQLiteDatabase.openOrCreateDatabase(new File(PASTA_BD + "Argos.db3"), null);
		String[] sqls = {
			"CREATE TABLE Parametros (_id INTEGER PRIMARY KEY AUTOINCREMENT, CHAVE TEXT, TIPO TEXT, VALOR TEXT)",
			"CREATE TABLE Sincronizacao (servidor TEXT, modo TEXT, empresa TEXT, usuario TEXT, ultimaAtualizacao TEXT)",
			"CREATE TABLE Vendedor (_id INTEGER PRIMARY KEY AUTOINCREMENT, codigo TEXT, nome TEXT, grupo TEXT)",
			"CREATE TABLE VendedorHorario (dia TEXT, horaInicio TEXT, horaFim TEXT)",
			"CREATE TABLE Fornecedor (_id INTEGER PRIMARY KEY AUTOINCREMENT, codigo TEXT, nome TEXT, quantidade INTEGER)",
			"CREATE TABLE Produto (codigo TEXT, descricao TEXT, fornecedor TEXT, sinal TEXT, saldoEstoque REAL)",
			"CREATE TABLE ProdutoListaTabela (produto TEXT, descricao TEXT, fornecedor TEXT, sinal TEXT, multiploObrigatorio INTEGER,"
				+ " precoTabela1 REAL, precoTabela2 REAL, precoTabela3 REAL, precoTabela4 REAL,"
				+ " precoReferencia1 REAL, precoReferencia2 REAL, precoReferencia3 REAL, precoReferencia4 REAL)",
			"CREATE TABLE PrecoProdutoBase (produto TEXT, uf TEXT)",
			"CREATE TABLE Cliente (codigo TEXT, razaoSocial TEXT, nomeFantasia TEXT, cnpj TEXT)",
			"CREATE TABLE Prazo (codigo TEXT, descricao TEXT)",
			"CREATE TABLE Cobranca (_id INTEGER PRIMARY KEY AUTOINCREMENT, cliente TEXT, dataVencimento TEXT)",
			"CREATE TABLE AgendaPedidos (Data TEXT, Cliente TEXT)",
			"CREATE TABLE StatusPedido (codigo TEXT, descricao TEXT)",
			"CREATE TABLE Argos_Inicializacao (_id INTEGER PRIMARY KEY, ddl TEXT, ordem INTEGER)",
			"CREATE TABLE LogErroInicializacao (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, mensagem VARCHAR(1000))",
			"INSERT INTO Fornecedor (codigo, nome) VALUES ('01', 'Fornecedor')",
			"INSERT INTO Produto VALUES ('000001', 'Produto', '01', 'A', 10)",
			"INSERT INTO ProdutoListaTabela (produto, descricao, fornecedor, sinal, multiploObrigatorio) VALUES ('000001', 'Produto', '01', 'A', 0)",
			"INSERT INTO PrecoProdutoBase VALUES ('000001', 'SP')" };
		for (String sql : sqls) {
			bd.execSQL(sql);
		}
		bd.execSQL("INSERT INTO Parametros (CHAVE, TIPO, VALOR) VALUES ('Geral.NomeEmpresa', 'S', ?)", new Object[] { EMPRESA });
		bd.execSQL("INSERT INTO Sincronizacao VALUES ('servidor', 'F', 'empresa', 'usuario', ?)", new Object[] { ULTIMA_ATUALIZACAO });
		bd.execSQL("INSERT INTO Vendedor (codigo, nome) VALUES ('0001', ?)", new Object[] { VENDEDOR });
		bd.close();
	}
}
