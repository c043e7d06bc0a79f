/*
 * Creates and upgrades the SQLite schema of the app's bases in place, one statement at a time, so
 * the same routines can run again on a base in any earlier state. Each step opens its own
 * comecarTransacao/finalizarTransacao pair on the named base. Most steps swallow their exception,
 * so a column or index that already exists makes that step fail and be skipped. inicializacao
 * builds indexes and then runs the DDL stored in Argos_Inicializacao through inicializacaoEmpresa.
 * It gathers each failure message into its returned string and into the LogErroInicializacao
 * table, which retornarErroFormatado reads back. The executarScripts methods add columns, tables,
 * indexes and a view to the main and order bases.
 */
package raldetec.argos.bd;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import mob10.android.framework.bd.Repositorio;

/**
 * Extends Repositorio, whose getDataBase, comecarTransacao, finalizarTransacao, attach and detach
 * carry all database access here; callers obtain the object through instance() rather than a
 * constructor.
 */
public class RepositorioInicializacao extends Repositorio {

	/**
	 * Shared instance, null until the first instance() call creates it.
	 */
	private static RepositorioInicializacao instanciaRepositorio = null;

	/**
	 * Fornece a instancia do repositorio de inicializacao.
	 * 
	 * @return Instancia do repositorio.
	 */
	public static RepositorioInicializacao instance() {
		// Created lazily on the first call; every later call returns that same object.
		if (instanciaRepositorio == null)
			instanciaRepositorio = new RepositorioInicializacao();

		return instanciaRepositorio;
	}

	/**
	 * Appends one row to LogErroInicializacao holding the message in mensagem, with _id assigned
	 * by AUTOINCREMENT. The table is created at the start of inicializacao, so this relies on that
	 * having run on the same base.
	 */
	private void inserirLogErro(String nomeArquivoBase, String erro) {
		ContentValues valores = new ContentValues();
		valores.put("mensagem", erro);
		// Runs in its own transaction pair; it is called from catch blocks of inicializacao and
		// inicializacaoEmpresa while their own pair is still open.
		comecarTransacao(nomeArquivoBase);
		getDataBase(nomeArquivoBase).insert("LogErroInicializacao", null,
				valores);
		finalizarTransacao(nomeArquivoBase);
	}

	/**
	 * Deletes all rows of LogErroInicializacao, since the where clause is null; inicializacao
	 * calls it right after making sure the table exists.
	 */
	public void excluirLogErro(String nomeArquivoBase) {
		comecarTransacao(nomeArquivoBase);
		getDataBase(nomeArquivoBase).delete("LogErroInicializacao", null, null);
		finalizarTransacao(nomeArquivoBase);
	}

	/**
	 * Reads the log back from the fixed base Argos.db3, not from a name supplied by the caller,
	 * and joins the messages with each one preceded by two line breaks. Example: rows "a" and "b"
	 * give "\n\na\n\nb"; an empty log gives the empty string.
	 */
	public String retornarErroFormatado() {
		int contador = 0;
		String erroFormatado = "";
		Cursor cursor = getDataBase("Argos.db3").rawQuery(
				"SELECT mensagem FROM LogErroInicializacao", null);

		if (cursor != null) {
			while (cursor.moveToNext()) {
				// contador never changes, so this reads column 0, the only column selected; rows
				// come in SQLite's order because the query has no ORDER BY.
				erroFormatado += "\n\n" + cursor.getString(contador);
			}
			// The cursor is closed after the loop; if rawQuery returned null the result stays
			// empty.
			cursor.close();
		}

		return erroFormatado;
	}

	/**
	 * Runs the DDL scripts stored in the Argos_Inicializacao table against the named base and
	 * returns the messages of those that failed, each preceded by one line break. It returns the
	 * empty string when no script is stored or every script succeeded or failed only with a
	 * missing table.
	 */
	public String inicializacaoEmpresa(String nomeArquivoBase, Context contexto,
			boolean exibirErro) {
		List<String> listaSQLs = new ArrayList<String>();
		String ddl = "";
		String erroFormatado = "";

		// Only rows with _id of 100 or more are taken, and ordem fixes the execution order, so a
		// script that depends on another must carry a higher ordem.
		Cursor cursor = getDataBase(nomeArquivoBase).rawQuery(
				"SELECT ddl FROM Argos_Inicializacao "
						+ "WHERE _id >= 100 ORDER BY ordem", null);

		if (cursor != null) {
			// Every script text is collected and the cursor closed before any script runs, so no
			// cursor is open while the DDL executes.
			while (cursor.moveToNext()) {
				ddl = cursor.getString(0);
				listaSQLs.add(ddl);
			}
			cursor.close();
		}

		// With no stored scripts the attach, the transaction and the loop are skipped entirely.
		if (listaSQLs.size() > 0) {
			try {
				comecarTransacao(nomeArquivoBase);
				// ArgosPedidos.db3 is attached to the same base for the whole loop, so stored
				// scripts can refer to tables of both files; the finally block detaches it even if
				// the loop leaves by an exception.
				attach(nomeArquivoBase, "ArgosPedidos.db3",
						"/data/data/raldetec.argos/databases/");

				for (String sql : listaSQLs) {
					try {
						// Each script has its own try, so one failing statement does not stop the
						// ones after it; catching Throwable keeps any error of a single script
						// inside the loop.
						getDataBase(nomeArquivoBase).execSQL(sql);
					} catch (Throwable e) {
						// A failure whose message contains "no such table", in any letter case, is
						// dropped: the script counts as done and is neither returned, shown nor
						// logged.
						if (!e.getMessage().toLowerCase()
								.contains("no such table")) {
							// Messages are joined here with a single line break, while
							// retornarErroFormatado joins logged messages with two.
							erroFormatado += "\n" + e.getMessage();
							// The toast asks the user to contact support with the raw message; it
							// appears only when exibirErro is true, but the message is returned
							// and logged either way.
							if (exibirErro)
								Toast.makeText(
										contexto,
										"ENTRE EM CONTATO COM O SUPORTE PARA INFORMAR:\n"
												+ e.getMessage(),
										Toast.LENGTH_LONG).show();
							// The log row lets retornarErroFormatado show the failure later, even
							// when no toast was shown.
							inserirLogErro(nomeArquivoBase, e.getMessage());
						}
					}
				}
			} finally {
				// Detach comes before finalizarTransacao, undoing the steps in the reverse order
				// of comecarTransacao followed by attach.
				detach(nomeArquivoBase);
				finalizarTransacao(nomeArquivoBase);
			}
		}
		// Empty when the list was empty or no reported failure occurred.
		return erroFormatado;
	}

	/**
	 * Prepares the error log, creates a fixed list of indexes and then runs the stored company
	 * scripts, returning every failure message joined by line breaks, or the empty string when all
	 * steps worked. With exibirErro true each index failure is also shown as a long toast on
	 * contexto.
	 */
	public String inicializacao(String nomeArquivoBase, Context contexto,
			boolean exibirErro) {
		String erroFormatado = "";
		comecarTransacao(nomeArquivoBase);
		// The log table must exist before excluirLogErro and inserirLogErro touch it, so it is
		// created first and outside any try; a failure here reaches the caller and nothing else
		// runs.
		getDataBase(nomeArquivoBase).execSQL(
				"CREATE TABLE IF NOT EXISTS [LogErroInicializacao] ("
						+ "[_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
						+ "[mensagem] VARCHAR (1000)) ");
		finalizarTransacao(nomeArquivoBase);

		// Clearing the log at this point leaves only the failures of this run in it for
		// retornarErroFormatado.
		excluirLogErro(nomeArquivoBase);

		// Each index gets its own try and transaction, so a failure such as a missing table does
		// not stop the indexes after it; IF NOT EXISTS turns a rerun into a no-op for indexes
		// already present. Each catch block below repeats the same three steps: append the
		// message, optionally show a toast, write a log row.
		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase)
					.execSQL("CREATE INDEX IF NOT EXISTS idx_ProdutoListaTabela_Fornecedor_Descricao ON ProdutoListaTabela(fornecedor, descricao)");
		} catch (Exception e) {
			erroFormatado += "\n" + e.getMessage();
			if (exibirErro)
				Toast.makeText(contexto,
						"ENTRE EM CONTATO COM O SUPORTE PARA INFORMAR:\n"
								+ e.getMessage(), Toast.LENGTH_LONG).show();
			inserirLogErro(nomeArquivoBase, e.getMessage());
		} finally {
			// The finally block closes the pair even when the index statement throws, so the next
			// step starts with no transaction of this step left open.
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase)
					.execSQL("CREATE INDEX IF NOT EXISTS idx_ProdutoListaTabela_Produto ON ProdutoListaTabela(produto)");
		} catch (Exception e) {
			erroFormatado += "\n" + e.getMessage();
			if (exibirErro)
				Toast.makeText(contexto,
						"ENTRE EM CONTATO COM O SUPORTE PARA INFORMAR:\n"
								+ e.getMessage(), Toast.LENGTH_LONG).show();
			inserirLogErro(nomeArquivoBase, e.getMessage());
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase)
					.execSQL("CREATE INDEX IF NOT EXISTS idx_ProdutoListaTabela_Sinal_Fornecedor_Descricao ON ProdutoListaTabela(sinal, fornecedor, descricao)");
		} catch (Exception e) {
			erroFormatado += "\n" + e.getMessage();
			if (exibirErro)
				Toast.makeText(contexto,
						"ENTRE EM CONTATO COM O SUPORTE PARA INFORMAR:\n"
								+ e.getMessage(), Toast.LENGTH_LONG).show();
			inserirLogErro(nomeArquivoBase, e.getMessage());
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		// A unique index cannot be built while the table holds duplicate codigo values; SQLite
		// then raises a constraint error, which is reported like any other failure and the index
		// stays absent until the duplicates are gone.
		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase)
					.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS uix_Fornedor_Codigo ON Fornecedor(codigo)");
		} catch (Exception e) {
			erroFormatado += "\n" + e.getMessage();
			if (exibirErro)
				Toast.makeText(contexto,
						"ENTRE EM CONTATO COM O SUPORTE PARA INFORMAR:\n"
								+ e.getMessage(), Toast.LENGTH_LONG).show();
			inserirLogErro(nomeArquivoBase, e.getMessage());
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase)
					.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS uix_Produto_Codigo ON Produto(codigo)");
		} catch (Exception e) {
			erroFormatado += "\n" + e.getMessage();
			if (exibirErro)
				Toast.makeText(contexto,
						"ENTRE EM CONTATO COM O SUPORTE PARA INFORMAR:\n"
								+ e.getMessage(), Toast.LENGTH_LONG).show();
			inserirLogErro(nomeArquivoBase, e.getMessage());
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		// Same rule as the codigo indexes: duplicate Chave values in Parametros make this step
		// fail and be reported.
		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase)
					.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS uix_Parametros_Chave ON Parametros(Chave)");
		} catch (Exception e) {
			erroFormatado += "\n" + e.getMessage();
			if (exibirErro)
				Toast.makeText(contexto,
						"ENTRE EM CONTATO COM O SUPORTE PARA INFORMAR:\n"
								+ e.getMessage(), Toast.LENGTH_LONG).show();
			inserirLogErro(nomeArquivoBase, e.getMessage());
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase)
					.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS uix_Cliente_Codigo ON Cliente(codigo)");
		} catch (Exception e) {
			erroFormatado += "\n" + e.getMessage();
			if (exibirErro)
				Toast.makeText(contexto,
						"ENTRE EM CONTATO COM O SUPORTE PARA INFORMAR:\n"
								+ e.getMessage(), Toast.LENGTH_LONG).show();
			inserirLogErro(nomeArquivoBase, e.getMessage());
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase)
					.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS uix_Prazo_Codigo ON Prazo(codigo)");
		} catch (Exception e) {
			erroFormatado += "\n" + e.getMessage();
			if (exibirErro)
				Toast.makeText(contexto,
						"ENTRE EM CONTATO COM O SUPORTE PARA INFORMAR:\n"
								+ e.getMessage(), Toast.LENGTH_LONG).show();
			inserirLogErro(nomeArquivoBase, e.getMessage());
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase)
					.execSQL("CREATE INDEX IF NOT EXISTS idx_PrecoProduto_UF_Produto ON PrecoProdutoBase(uf, produto)");
		} catch (Exception e) {
			erroFormatado += "\n" + e.getMessage();
			if (exibirErro)
				Toast.makeText(contexto,
						"ENTRE EM CONTATO COM O SUPORTE PARA INFORMAR:\n"
								+ e.getMessage(), Toast.LENGTH_LONG).show();
			inserirLogErro(nomeArquivoBase, e.getMessage());
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase)
					.execSQL("CREATE INDEX IF NOT EXISTS idx_Produto_Fornecedor_Descricao ON Produto(fornecedor, descricao)");
		} catch (Exception e) {
			erroFormatado += "\n" + e.getMessage();
			if (exibirErro)
				Toast.makeText(contexto,
						"ENTRE EM CONTATO COM O SUPORTE PARA INFORMAR:\n"
								+ e.getMessage(), Toast.LENGTH_LONG).show();
			inserirLogErro(nomeArquivoBase, e.getMessage());
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase)
					.execSQL("CREATE INDEX IF NOT EXISTS idx_cobranca_dataVencimento ON Cobranca(dataVencimento)");
		} catch (Exception e) {
			erroFormatado += "\n" + e.getMessage();
			if (exibirErro)
				Toast.makeText(contexto,
						"ENTRE EM CONTATO COM O SUPORTE PARA INFORMAR:\n"
								+ e.getMessage(), Toast.LENGTH_LONG).show();
			inserirLogErro(nomeArquivoBase, e.getMessage());
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase)
					.execSQL("CREATE INDEX IF NOT EXISTS idx_cobranca_Cliente_dataVencimento ON Cobranca(cliente, dataVencimento)");
		} catch (Exception e) {
			erroFormatado += "\n" + e.getMessage();
			if (exibirErro)
				Toast.makeText(contexto,
						"ENTRE EM CONTATO COM O SUPORTE PARA INFORMAR:\n"
								+ e.getMessage(), Toast.LENGTH_LONG).show();
			inserirLogErro(nomeArquivoBase, e.getMessage());
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		// The company scripts run last, after every index step, and their messages are appended to
		// the result.
		try {
			erroFormatado += inicializacaoEmpresa(nomeArquivoBase, contexto,
					exibirErro);
		} catch (Exception ex) {
			// An exception that leaves inicializacaoEmpresa, such as its query failing when
			// Argos_Inicializacao is missing, gets this prefix and is logged, but no toast is
			// shown whatever exibirErro says.
			String erro = "Erro em Argos_Inicializacao: " + ex.getMessage();
			erroFormatado += "\n" + erro;
			inserirLogErro(nomeArquivoBase, erro);
		}

		// Example: if only the Cobranca indexes fail, the result is "\n" plus the first message
		// followed by "\n" plus the second.
		return erroFormatado;
	}

	/**
	 * Sets the SQLite journal mode to DELETE, in which the rollback journal file is removed at the
	 * end of each transaction; any error is ignored.
	 */
	public void executarScriptsAjusteBaseArgos_Android9(String nomeArquivoBase) {
		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase).execSQL("pragma journal_mode=delete");
		} catch (Exception e) {
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}
	}

	/**
	 * Brings the main base up to the current schema by adding a table and columns one statement at
	 * a time. SQLite has no ADD COLUMN IF NOT EXISTS, so each ALTER sits in its own try with an
	 * empty catch: on a base that already has the column it fails with a duplicate column error
	 * and is skipped, so the whole method can run again with no effect on an up-to-date base.
	 */
	public void executarScriptsAjusteBaseArgos(String nomeArquivoBase) {
		try {
			comecarTransacao(nomeArquivoBase);
			// Copies ProdutoLista, columns and rows but no keys or constraints, into
			// ProdutoListaTabela only when the latter is missing; the ALTERs on ProdutoListaTabela
			// below depend on it existing.
			getDataBase(nomeArquivoBase)
					.execSQL("CREATE TABLE IF NOT EXISTS ProdutoListaTabela AS SELECT * FROM ProdutoLista");
		} catch (Exception e) {
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase)
					.execSQL("ALTER TABLE Fornecedor ADD COLUMN favorito INTEGER DEFAULT 0");
		} catch (Exception e) {
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase).execSQL(
					"ALTER TABLE Cliente ADD COLUMN email VARCHAR(100)");
		} catch (Exception e) {
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase)
					.execSQL("ALTER TABLE Produto ADD COLUMN EAN13 VARCHAR(100)");
		} catch (Exception e) {
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase)
					.execSQL("ALTER TABLE Produto ADD COLUMN EAN14 VARCHAR(100)");
		} catch (Exception e) {
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase)
					.execSQL("ALTER TABLE ProdutoListaTabela ADD COLUMN multiploObrigatorio INTEGER DEFAULT 0");
		} catch (Exception e) {
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase)
					.execSQL("ALTER TABLE ProdutoListaTabela ADD COLUMN precoTabela5 REAL");
		} catch (Exception e) {
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase)
					.execSQL("ALTER TABLE ProdutoListaTabela ADD COLUMN precoTabela6 REAL");
		} catch (Exception e) {
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase)
					.execSQL("ALTER TABLE ProdutoListaTabela ADD COLUMN precoReferencia5 REAL");
		} catch (Exception e) {
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase)
					.execSQL("ALTER TABLE ProdutoListaTabela ADD COLUMN precoReferencia6 REAL");
		} catch (Exception e) {
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase)
					.execSQL("ALTER TABLE ProdutoListaTabela ADD COLUMN peso REAL");
		} catch (Exception e) {
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			comecarTransacao(nomeArquivoBase);
			// ALTER and UPDATE share one try: when the column already exists the ALTER throws and
			// the UPDATE is skipped, so existing aliquotaST values are set to 0 only on the run
			// that adds the column.
			getDataBase(nomeArquivoBase)
					.execSQL("ALTER TABLE ProdutoListaTabela ADD COLUMN aliquotaST REAL");
			getDataBase(nomeArquivoBase).execSQL(
					"UPDATE ProdutoListaTabela SET aliquotaST = 0");
		} catch (Exception e) {
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			comecarTransacao(nomeArquivoBase);
			// Same pattern as aliquotaST: aliquotaIPI is set to 0 only on the run that creates it.
			getDataBase(nomeArquivoBase)
					.execSQL("ALTER TABLE ProdutoListaTabela ADD COLUMN aliquotaIPI REAL");
			getDataBase(nomeArquivoBase).execSQL(
					"UPDATE ProdutoListaTabela SET aliquotaIPI = 0");
		} catch (Exception e) {
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase).execSQL(
					"ALTER TABLE Produto ADD COLUMN peso REAL");
		} catch (Exception e) {
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase).execSQL(
					"ALTER TABLE AgendaPedidos ADD COLUMN peso REAL");
		} catch (Exception e) {
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		// Fills empty price tiers from the tier below, in ascending order so each step sees the
		// tier just filled. Example: a row with precoTabela1 = 10 and tiers 2 to 6 at 0 or NULL
		// ends with all six at 10; a row with precoTabela3 = 12 keeps 12 and passes it on to tiers
		// 4, 5 and 6. The same chain runs for precoReferencia1 to 6.
		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase).execSQL(
					"UPDATE ProdutoListaTabela SET precoTabela2 = precoTabela1 WHERE precoTabela2 = 0 OR precoTabela2 IS NULL");
			getDataBase(nomeArquivoBase).execSQL(
					"UPDATE ProdutoListaTabela SET precoTabela3 = precoTabela2 WHERE precoTabela3 = 0 OR precoTabela3 IS NULL");
			getDataBase(nomeArquivoBase).execSQL(
					"UPDATE ProdutoListaTabela SET precoTabela4 = precoTabela3 WHERE precoTabela4 = 0 OR precoTabela4 IS NULL");
			getDataBase(nomeArquivoBase).execSQL(
					"UPDATE ProdutoListaTabela SET precoTabela5 = precoTabela4 WHERE precoTabela5 = 0 OR precoTabela5 IS NULL");
			getDataBase(nomeArquivoBase).execSQL(
					"UPDATE ProdutoListaTabela SET precoTabela6 = precoTabela5 WHERE precoTabela6 = 0 OR precoTabela6 IS NULL");
			getDataBase(nomeArquivoBase).execSQL(
					"UPDATE ProdutoListaTabela SET precoReferencia2 = precoReferencia1 WHERE precoReferencia2 = 0 OR precoReferencia2 IS NULL");
			getDataBase(nomeArquivoBase).execSQL(
					"UPDATE ProdutoListaTabela SET precoReferencia3 = precoReferencia2 WHERE precoReferencia3 = 0 OR precoReferencia3 IS NULL");
			getDataBase(nomeArquivoBase).execSQL(
					"UPDATE ProdutoListaTabela SET precoReferencia4 = precoReferencia3 WHERE precoReferencia4 = 0 OR precoReferencia4 IS NULL");
			getDataBase(nomeArquivoBase).execSQL(
					"UPDATE ProdutoListaTabela SET precoReferencia5 = precoReferencia4 WHERE precoReferencia5 = 0 OR precoReferencia5 IS NULL");
			getDataBase(nomeArquivoBase).execSQL(
					"UPDATE ProdutoListaTabela SET precoReferencia6 = precoReferencia5 WHERE precoReferencia6 = 0 OR precoReferencia6 IS NULL");
		}

		catch (Exception ex) {
			// Unlike the other steps, this failure is printed, and every UPDATE after the failing
			// one is skipped for this run because all ten share one try.
			ex.printStackTrace();
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase).execSQL(
					"ALTER TABLE StatusPedido ADD COLUMN cor TEXT");
		} catch (Exception e) {
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase).execSQL(
					"ALTER TABLE StatusPedido ADD COLUMN ordem INTEGER");
		} catch (Exception e) {
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			comecarTransacao(nomeArquivoBase);
			// A new RetornoPedidos already holds dataPedido, pedidoERP and cortes, so the ALTERs
			// just below then fail and are ignored; they only add those columns to a
			// RetornoPedidos table that lacks them.
			getDataBase(nomeArquivoBase)
					.execSQL("CREATE TABLE IF NOT EXISTS [RetornoPedidos] "
							+ "\t\t([_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
							+ "\t\t[pedido] TEXT, "
							+ "\t\t[data] DATE, "
							+ "\t\t[statusPedido] TEXT, "
							+ "\t\t[valorAtendido] REAL, "
							+ "\t\t[observacaoRetorno] TEXT, "
							+ "\t\t[codigoCliente] TEXT, "
							+ "\t\t[dataPedido] DATE, "
							+ "\t\t[pedidoERP] TEXT, "
							+ "\t\t[cortes] INTEGER ) ");

		} catch (Exception e) {
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase).execSQL(
					"ALTER TABLE RetornoPedidos ADD COLUMN dataPedido DATE");
		} catch (Exception e) {
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase).execSQL(
					"ALTER TABLE RetornoPedidos ADD COLUMN pedidoERP TEXT");
		} catch (Exception e) {
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase).execSQL(
					"ALTER TABLE RetornoPedidos ADD COLUMN cortes INTEGER");
		} catch (Exception e) {
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}
	}

	/**
	 * Applies the same add-if-missing upgrades to the orders base: journal mode, new columns on
	 * the draft, order and history tables, new tables, unique indexes and lastly the PedidoTudo
	 * view. Two ways of adding a column are used: a bare ALTER whose error is swallowed, and a
	 * probe that selects the column and only runs the ALTER when the select throws. Statements
	 * outside a try, including the ALTERs inside probe catch blocks and the plain CREATE TABLE
	 * blocks, pass their exception to the caller and skip every step after them.
	 */
	public void executarScriptsAjusteBasePedidos(String nomeArquivoBase) {
		try {
			comecarTransacao(nomeArquivoBase);
			// Same journal mode switch as executarScriptsAjusteBaseArgos_Android9, applied to this
			// base.
			getDataBase(nomeArquivoBase).execSQL("pragma journal_mode=delete");
		} catch (Exception e) {
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			// Probe: selecting a missing column throws, which sends control to the catch block
			// that adds it; the value read is discarded. Without LIMIT the query covers the whole
			// table, though only the first row is visited.
			Cursor cursor = getDataBase(nomeArquivoBase).rawQuery(
					"SELECT precoReferencia FROM RascunhoPedidoItens", null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					cursor.getString(0);
				}
				cursor.close();
			}
		} catch (Exception e) {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase)
					.execSQL("ALTER TABLE RascunhoPedidoItens ADD COLUMN precoReferencia REAL");
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase)
					.execSQL("ALTER TABLE RascunhoPedidoItens ADD COLUMN tabelaPreco INTEGER");
		} catch (Exception e) {
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase).execSQL(
					"ALTER TABLE RascunhoPedidoItens ADD COLUMN peso REAL");
		} catch (Exception e) {
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase).execSQL(
					"ALTER TABLE RascunhoPedido ADD COLUMN peso REAL");
		} catch (Exception e) {
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase).execSQL(
					"ALTER TABLE Localizacao ADD COLUMN fonte TEXT");
		} catch (Exception e) {
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase).execSQL(
					"ALTER TABLE RascunhoPedido ADD COLUMN agendado INTEGER");
		} catch (Exception e) {
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase).execSQL(
					"ALTER TABLE Pedido ADD COLUMN agendado INTEGER");
		} catch (Exception e) {
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase).execSQL(
					"ALTER TABLE HistoricoPedido ADD COLUMN agendado INTEGER");
		} catch (Exception e) {
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		// Same probe, limited to one row, for enderecoGps on the draft table; the two blocks after
		// it do the same for the history and order tables.
		try {
			Cursor cursor = getDataBase(nomeArquivoBase).rawQuery(
					"SELECT enderecoGps FROM RascunhoPedido LIMIT 1", null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					cursor.getString(0);
				}
				cursor.close();
			}
		} catch (Exception e) {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase).execSQL(
					"ALTER TABLE RascunhoPedido ADD COLUMN enderecoGps TEXT");
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			Cursor cursor = getDataBase(nomeArquivoBase).rawQuery(
					"SELECT enderecoGps FROM HistoricoPedido LIMIT 1", null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					cursor.getString(0);
				}
				cursor.close();
			}
		} catch (Exception e) {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase).execSQL(
					"ALTER TABLE HistoricoPedido ADD COLUMN enderecoGps TEXT");
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			Cursor cursor = getDataBase(nomeArquivoBase).rawQuery(
					"SELECT enderecoGps FROM Pedido LIMIT 1", null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					cursor.getString(0);
				}
				cursor.close();
			}
		} catch (Exception e) {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase).execSQL(
					"ALTER TABLE Pedido ADD COLUMN enderecoGps TEXT");
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			Cursor cursor = getDataBase(nomeArquivoBase).rawQuery(
					"SELECT precoReferencia FROM PedidoItens", null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					cursor.getString(0);
				}
				cursor.close();
			}
		} catch (Exception e) {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase).execSQL(
					"ALTER TABLE PedidoItens ADD COLUMN precoReferencia REAL");
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase).execSQL(
					"ALTER TABLE PedidoItens ADD COLUMN tabelaPreco INTEGER");
		} catch (Exception e) {
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase).execSQL(
					"ALTER TABLE PedidoItens ADD COLUMN peso REAL");
		} catch (Exception e) {
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase).execSQL(
					"ALTER TABLE Pedido ADD COLUMN peso REAL");
		} catch (Exception e) {
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			Cursor cursor = getDataBase(nomeArquivoBase).rawQuery(
					"SELECT precoReferencia FROM HistoricoPedidoItens", null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					cursor.getString(0);
				}
				cursor.close();
			}
		} catch (Exception e) {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase)
					.execSQL("ALTER TABLE HistoricoPedidoItens ADD COLUMN precoReferencia REAL");
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase).execSQL(
					"ALTER TABLE HistoricoPedidoItens ADD COLUMN tabelaPreco INTEGER");
		} catch (Exception e) {
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase).execSQL(
					"ALTER TABLE HistoricoPedidoItens ADD COLUMN peso REAL");
		} catch (Exception e) {
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase).execSQL(
					"ALTER TABLE HistoricoPedido ADD COLUMN peso REAL");
		} catch (Exception e) {
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase).execSQL(
					"ALTER TABLE RoteiroPedidos ADD COLUMN peso REAL");
		} catch (Exception e) {
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase).execSQL(
					"ALTER TABLE RascunhoPedidoItens ADD COLUMN campanha TEXT");
		} catch (Exception e) {
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase).execSQL(
					"ALTER TABLE PedidoItens ADD COLUMN campanha TEXT");
		} catch (Exception e) {
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase).execSQL(
					"ALTER TABLE HistoricoPedidoItens ADD COLUMN campanha TEXT");
		} catch (Exception e) {
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		// CREATE TABLE IF NOT EXISTS leaves an existing table as it is, so a column in these
		// definitions reaches an older base only through an ALTER step.
		comecarTransacao(nomeArquivoBase);
		getDataBase(nomeArquivoBase)
				.execSQL("CREATE TABLE IF NOT EXISTS [PedidoImagem] "
						+ "\t\t([_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
						+ "\t\t[pedido] CHAR (8), " + "\t\t[data] DATE, "
						+ "\t\t[latitude] REAL, " + "\t\t[longitude] REAL, "
						+ "\t\t[imagem] BLOB) ");
		finalizarTransacao(nomeArquivoBase);

		comecarTransacao(nomeArquivoBase);
		getDataBase(nomeArquivoBase)
				.execSQL("CREATE TABLE IF NOT EXISTS [Localizacao] "
						+ "\t\t([_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
						+ "\t\t[data] TEXT, " + "\t\t[latitude] REAL, "
						+ "\t\t[longitude] REAL) ");
		finalizarTransacao(nomeArquivoBase);

		comecarTransacao(nomeArquivoBase);
		getDataBase(nomeArquivoBase)
				.execSQL("CREATE TABLE IF NOT EXISTS [RascunhoPedidoImagem] "
						+ "\t\t([_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
						+ "\t\t[pedido] CHAR (8), " + "\t\t[data] DATE, "
						+ "\t\t[latitude] REAL, " + "\t\t[longitude] REAL, "
						+ "\t\t[imagem] BLOB) ");
		finalizarTransacao(nomeArquivoBase);

		comecarTransacao(nomeArquivoBase);
		getDataBase(nomeArquivoBase)
				.execSQL("CREATE TABLE IF NOT EXISTS [RoteiroPedidos] "
						+ "\t\t([_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
						+ "\t\t[Data] DATE, "
						+ "\t\t[Sequencial] INTEGER, "
						+ "\t\t[Cliente] VARCHAR (6), "
						+ "\t\t[NumeroPedido] VARCHAR (50), "
						+ "\t\t[ValorPedido] REAL, " + "\t\t[peso] REAL, "
						+ "\t\t[StatusPedido] VARCHAR (50)) ");
		finalizarTransacao(nomeArquivoBase);

		comecarTransacao(nomeArquivoBase);
		getDataBase(nomeArquivoBase)
				.execSQL("CREATE TABLE IF NOT EXISTS [LogSincronizacao] "
						+ "\t\t([_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
						+ "\t\t[texto] VARCHAR (100), " + "\t\t[data] DATE, "
						+ "\t\t[novaEmpresa] INTEGER) ");
		finalizarTransacao(nomeArquivoBase);

		comecarTransacao(nomeArquivoBase);
		// Suporte is the only table created here without an _id key; it holds plain chave and
		// valor pairs.
		getDataBase(nomeArquivoBase)
				.execSQL("CREATE TABLE IF NOT EXISTS [Suporte] "
						+ "\t\t([chave] VARCHAR (100), "
						+ "\t\t[valor] VARCHAR (100)) ");
		finalizarTransacao(nomeArquivoBase);

		comecarTransacao(nomeArquivoBase);
		getDataBase(nomeArquivoBase)
				.execSQL("CREATE TABLE IF NOT EXISTS [PrecoUltimoPedido] "
						+ "\t\t([_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
						+ "\t\t[cliente] VARCHAR (6), "
						+ "\t\t[produto] CHAR (6), " + "\t\t[preco] REAL, "
						+ "\t\t[precoTabela] REAL, " + "\t\t[desconto] REAL, "
						+ "\t\t[descontoAdicional] REAL, "
						+ "\t\t[quantidade] INTEGER) ");
		finalizarTransacao(nomeArquivoBase);

		comecarTransacao(nomeArquivoBase);
		getDataBase(nomeArquivoBase)
				.execSQL("CREATE TABLE IF NOT EXISTS [PedidoInventario] "
						+ "\t\t([_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
						+ "\t\t[pedido] CHAR (8), " + "\t\t[data] DATE, "
						+ "\t\t[latitude] REAL, " + "\t\t[longitude] REAL, "
						+ "\t\t[valor] TEXT) ");
		finalizarTransacao(nomeArquivoBase);

		comecarTransacao(nomeArquivoBase);
		getDataBase(nomeArquivoBase)
				.execSQL("CREATE TABLE IF NOT EXISTS [RascunhoPedidoInventario] "
						+ "\t\t([_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
						+ "\t\t[pedido] CHAR (8), " + "\t\t[data] DATE, "
						+ "\t\t[latitude] REAL, " + "\t\t[longitude] REAL, "
						+ "\t\t[valor] TEXT) ");
		finalizarTransacao(nomeArquivoBase);

		// Unique indexes on numero; when duplicates already exist the creation fails and is
		// ignored, so the base goes on without the index and numero is not enforced as unique.
		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase)
					.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_HistoricoPedido_Numero ON HistoricoPedido(numero)");
		} catch (Exception e) {
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase)
					.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_Pedido_Numero ON Pedido(numero)");
		} catch (Exception e) {
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		comecarTransacao(nomeArquivoBase);
		getDataBase(nomeArquivoBase)
				.execSQL("CREATE TABLE IF NOT EXISTS [RecebimentoCobranca] "
						+ "\t\t([_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
						+ "\t\t[idUnico] VARCHAR (100), "
						+ "\t\t[NumTitulo] VARCHAR (50), "
						+ "\t\t[RecebidoPrincipal] VARCHAR (50), "
						+ "\t\t[RecebidoJuros] VARCHAR (50), "
						+ "\t\t[DataRecebimento] DATE, "
						+ "\t\t[Tipo] VARCHAR (10), "
						+ "\t\t[DataCheque] DATE, " + "\t\t[DataEnvio] DATE) ");
		finalizarTransacao(nomeArquivoBase);

		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase).execSQL(
					"ALTER TABLE RecebimentoCobranca ADD COLUMN NumeroDeposito TEXT");
		} catch (Exception e) {
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		// Unique on the pair produto and apresentacao, so once the index exists a draft cannot
		// hold the same product with the same apresentacao twice; existing duplicates make the
		// creation fail silently.
		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase)
					.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_RascunhoPedidoItens_Codigo_Apresentacao ON RascunhoPedidoItens(produto,apresentacao)");
		} catch (Exception e) {
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase).execSQL(
					"ALTER TABLE RascunhoPedidoItens ADD COLUMN UUID TEXT");
		} catch (Exception e) {
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase).execSQL(
					"ALTER TABLE RascunhoPedido ADD COLUMN UUID TEXT");
		} catch (Exception e) {
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase).execSQL(
					"ALTER TABLE RascunhoPedido ADD COLUMN observacaoLogistica TEXT");
		} catch (Exception e) {
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase).execSQL(
					"ALTER TABLE PedidoItens ADD COLUMN UUID TEXT");
		} catch (Exception e) {
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase).execSQL(
					"ALTER TABLE Pedido ADD COLUMN UUID TEXT");
		} catch (Exception e) {
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase).execSQL(
					"ALTER TABLE Pedido ADD COLUMN observacaoLogistica TEXT");
		} catch (Exception e) {
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase).execSQL(
					"ALTER TABLE HistoricoPedidoItens ADD COLUMN UUID TEXT");
		} catch (Exception e) {
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase).execSQL(
					"ALTER TABLE HistoricoPedido ADD COLUMN UUID TEXT");
		} catch (Exception e) {
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase).execSQL(
					"ALTER TABLE HistoricoPedido ADD COLUMN observacaoLogistica TEXT");
		} catch (Exception e) {
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase).execSQL(
					"ALTER TABLE Retornos ADD COLUMN dataPedido DATE");
		} catch (Exception e) {
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}
		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase).execSQL(
					"ALTER TABLE Retornos ADD COLUMN pedidoERP TEXT");
		} catch (Exception e) {
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase).execSQL(
					"ALTER TABLE Retornos ADD COLUMN cortes INTEGER");
		} catch (Exception e) {
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		comecarTransacao(nomeArquivoBase);
		getDataBase(nomeArquivoBase)
				.execSQL("CREATE TABLE IF NOT EXISTS [UsuarioSuspenso] "
						+ "\t\t([_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
						+ "\t\t[DataSuspensao] DATE) ");
		finalizarTransacao(nomeArquivoBase);

		comecarTransacao(nomeArquivoBase);
		getDataBase(nomeArquivoBase)
				.execSQL("CREATE TABLE IF NOT EXISTS [SincronizacaoObrigatoria] "
						+ "\t\t([_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
						+ "\t\t[DataChecagem] DATE) ");
		finalizarTransacao(nomeArquivoBase);

		comecarTransacao(nomeArquivoBase);
		getDataBase(nomeArquivoBase)
				.execSQL("CREATE TABLE IF NOT EXISTS [AtualizacaoContatoCliente] "
						+ "\t\t([_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
						+ "\t\t[codigoCliente] TEXT, "
						+ "\t\t[nome] TEXT, "
						+ "\t\t[telefone] TEXT, "
						+ "\t\t[email] TEXT, "
						+ "\t\t[dataAtualizacao] DATE, "
						+ "\t\t[dataSincronizacao] DATE ) ");
		finalizarTransacao(nomeArquivoBase);

		try {
			comecarTransacao(nomeArquivoBase);
			getDataBase(nomeArquivoBase).execSQL(
					"ALTER TABLE AtualizacaoContatoCliente ADD COLUMN idUnico TEXT");
		} catch (Exception e) {
		} finally {
			finalizarTransacao(nomeArquivoBase);
		}

		// The view is dropped and created again on each run so it always has the definition below;
		// SQLite has no CREATE OR REPLACE VIEW.
		comecarTransacao(nomeArquivoBase);
		getDataBase(nomeArquivoBase)
				.execSQL("DROP VIEW IF EXISTS PedidoTudo");
		finalizarTransacao(nomeArquivoBase);

		comecarTransacao(nomeArquivoBase);
		// Merges history and current orders, marking each row with historico 1 or 0; because that
		// flag differs, UNION never folds a history row into an order row even with equal values
		// in every other column, and the result is ordered by _id across both tables. It selects
		// enderecoGps, agendado, peso, UUID and observacaoLogistica, which steps above add to both
		// tables.
		getDataBase(nomeArquivoBase).execSQL(
				"CREATE VIEW PedidoTudo AS " + "select _id, numero, " + "dataInicio, dataFim, " + "cliente, "
						+ "vendedor, tipoPedido, " + "prazo, " + "\tformaPagamento, "
						+ "observacao, tabelaPreco, descontoComercial, "
						+ "valorTotal, " + "\ttipoEntrega, dataSaida, "
						+ "latitude, longitude, " + "justificativa, segurado, "
						+ "enderecoGps, " + "\tagendado, " + "1 AS historico, " + "peso, "
						+ "UUID, observacaoLogistica " + "from HistoricoPedido "
						+ "union "
						+ "select _id, numero, " + "dataInicio, dataFim, " + "cliente, "
						+ "vendedor, tipoPedido, " + "prazo, " + "\tformaPagamento, "
						+ "observacao, tabelaPreco, descontoComercial, "
						+ "valorTotal, " + "\ttipoEntrega, dataSaida, "
						+ "latitude, longitude, " + "justificativa, segurado, "
						+ "enderecoGps, " + "\tagendado, " + "0 AS historico, " + "peso, "
						+ "UUID, observacaoLogistica " + "from Pedido "
						+ "order by _id ");
		finalizarTransacao(nomeArquivoBase);

	}

	/**
	 * Adds multiploObrigatorio to ProdutoListaTabela when a probe select on it fails; if even the
	 * ALTER fails, for example because ProdutoListaTabela does not exist, it shows a toast asking
	 * the user to run the base initialization on the new company screen. Unlike the bare ALTER in
	 * executarScriptsAjusteBaseArgos, it only attempts the ALTER after the probe shows the column
	 * is missing.
	 */
	public void executarAjusteColunaMultiploObrigatorio(
			String nomeArquivoBase, Context contexto) {
		try {
			Cursor cursor = getDataBase(nomeArquivoBase)
					.rawQuery(
							"SELECT multiploObrigatorio FROM ProdutoListaTabela LIMIT 1",
							null);
			// On an empty table moveToFirst returns false and getString is skipped, so the probe
			// only throws when the column is missing.
			if (cursor.moveToFirst()) {
				cursor.getString(0);
			}
			cursor.close();
		} catch (Exception e) {
			try {
				comecarTransacao(nomeArquivoBase);
				getDataBase(nomeArquivoBase)
						.execSQL("ALTER TABLE ProdutoListaTabela ADD COLUMN multiploObrigatorio INTEGER DEFAULT 0");
			} catch (Exception ex) {
				Toast.makeText(
						contexto,
						"Execute a inicialização da base na tela de nova empresa",
						Toast.LENGTH_LONG).show();
			} finally {
				// Closes the pair opened just above whether the ALTER succeeded or not.
				finalizarTransacao(nomeArquivoBase);
			}
		}
	}

}
