/*
 * Queries and updates suppliers in the fornecedor table of Argos.db3. listarPorFiltro lists the
 * suppliers that have products matching an optional sinal and a stock filter. The favorite methods
 * either set favorito for one code, set it for a list of codes inlined as an SQL IN list, or read
 * back the codes that have a given favorito value.
 */
package raldetec.argos.bd;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import mob10.android.framework.bd.Repositorio;

public class RepositorioFornecedor extends Repositorio {

	private static RepositorioFornecedor instanciaRepositorio;

	public static String TAB_Fornecedor = "fornecedor";

	public static String COL_Nome = "nome";
	public static String COL_Codigo = "codigo";
	public static String COL_Quantidade = "quantidade";
	public static String COL_Favorito = "favorito";

	public static RepositorioFornecedor instance() {

		if (instanciaRepositorio == null) {
			instanciaRepositorio = new RepositorioFornecedor();
		}

		return instanciaRepositorio;
	}

	public Cursor listarPorFiltro(String sinal, boolean somenteComEstoque) {

		// DISTINCT reduces a supplier with many matching products to one row. The constant 1=1
		// lets each optional filter be appended with AND.
		String cql = "SELECT DISTINCT f._id AS _id, "
				+ "\tf.nome, \tf.codigo as codigo, f.favorito as favorito, "
				+ "\tf.quantidade "
				+ "FROM fornecedor f "
				+ "\tINNER JOIN produto p ON f.codigo = p.fornecedor "
				+ "WHERE " + "\t1=1 ";

		String[] argumentos = null;

		// A null or empty sinal adds no filter and leaves argumentos null, so rawQuery binds
		// nothing.
		if (sinal != null && sinal.length() > 0) {
			cql = cql + " AND p.sinal = ? ";
			argumentos = new String[] { sinal };
		}

		if (somenteComEstoque) {
			cql = cql + " AND p.saldoEstoque > 0 ";
		}

		// Favorites come first because favorito sorts descending, then suppliers are ordered by
		// name.
		cql = cql + " ORDER BY f.favorito DESC, f.nome ASC";

		SQLiteDatabase database = getDataBase("Argos.db3");

		Cursor listaRetorno = null;
		listaRetorno = database.rawQuery(cql, argumentos);

		return listaRetorno;
	}

	public void atualizarFornecedorFavorito(String codigo, int favorito) {

		String arquivo = "Argos.db3";

		ContentValues valores = new ContentValues();
		valores.put(RepositorioFornecedor.COL_Favorito, favorito);

		comecarTransacao(arquivo);
		SQLiteDatabase database = getDataBase(arquivo);

		// update
		database.update(RepositorioFornecedor.TAB_Fornecedor, valores,
				RepositorioFornecedor.COL_Codigo + " = ?",
				new String[] { codigo });

		finalizarTransacao(arquivo);
	}

	public void atualizarFornecedoresFavoritos(String bancoDados,
			List<String> codigos, String favoritos) {

		// A null or empty list returns before any transaction starts.
		if (codigos == null || codigos.size() <= 0) {

			return;
		}

		String codigosCompactados = null;

		// Codes are joined into a quoted, comma-separated list; codes A and O'B give 'A','O''B'.
		for (String codigo : codigos) {

			// aspas simples escapadas para o literal SQL
			String codigoEscapado = String.valueOf(codigo).replace("'", "''");

			if (codigosCompactados == null) {

				codigosCompactados = "'" + codigoEscapado + "'";

			} else {

				codigosCompactados = codigosCompactados + ",'" + codigoEscapado + "'";
			}
		}

		comecarTransacao(bancoDados);
		SQLiteDatabase database = getDataBase(bancoDados);

		String cql = "UPDATE "
				+ RepositorioFornecedor.TAB_Fornecedor
				+ " SET "
				+ RepositorioFornecedor.COL_Favorito
				+ " = ? WHERE "
				+ RepositorioFornecedor.COL_Codigo
				+ " IN ("
				+ codigosCompactados + ")";

		// Only the new favorito value is bound; the codes are already part of the statement text.
		database.execSQL(cql, new String[] { favoritos });

		finalizarTransacao(bancoDados);
	}

	/**
	 * Returns the codes whose favorito equals the number, bound as its decimal string; an empty
	 * list means none matched.
	 */
	public List<String> listarFornecedoresFavoritos(int favorito) {

		List<String> lista = new ArrayList<String>();

		String cql = "SELECT "
				+ RepositorioFornecedor.COL_Codigo
				+ " FROM "
				+ RepositorioFornecedor.TAB_Fornecedor
				+ " WHERE "
				+ RepositorioFornecedor.COL_Favorito
				+ " = ?";

		SQLiteDatabase database = getDataBase("Argos.db3");
		Cursor cursor = database.rawQuery(cql,
				new String[] { "" + favorito });

		if (cursor != null) {

			while (cursor.moveToNext()) {

				lista.add(cursor.getString(0));
			}

			cursor.close();
		}

		return lista;
	}

}
