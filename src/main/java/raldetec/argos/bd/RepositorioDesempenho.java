/*
 * Reads the Desempenho table in Argos.db3 and evaluates the SQL text stored in its rows.
 * abreNovaTelaDesempenho checks whether any row exists. listarRegistros lists each row's Label,
 * Tipo and Sql. consultarValor runs a given SQL with ArgosPedidos.db3 attached, so the query can
 * read tables from both files. existeGrupoDesempenho separately checks VendedorMetas for a
 * readable group description.
 */
package raldetec.argos.bd;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import mob10.android.framework.bd.Repositorio;

public class RepositorioDesempenho extends Repositorio {

	private static RepositorioDesempenho instanciaRepositorio;

	public static RepositorioDesempenho instance() {

		if (instanciaRepositorio == null) {
			instanciaRepositorio = new RepositorioDesempenho();
		}

		return instanciaRepositorio;
	}

	/**
	 * Returns true only when Desempenho has at least one row; a failing query leaves the answer
	 * false.
	 */
	public boolean abreNovaTelaDesempenho() {

		Cursor cursor = null;

		boolean resposta = false;

		try {

			SQLiteDatabase database = getDataBase("Argos.db3");

			cursor = database.rawQuery("SELECT * FROM Desempenho", null);

			if (cursor != null)
				resposta = cursor.moveToFirst();

		} catch (Throwable e) {

		}

		finally {

			if (cursor != null) {
				try {
					cursor.close();
				} catch (Throwable e) {
				}
			}

		}

		return resposta;
	}

	public Cursor listarRegistros() {

		SQLiteDatabase database = getDataBase("Argos.db3");

		return database.rawQuery(
				"SELECT Label, Tipo, Sql FROM Desempenho ORDER BY Ordem ",
				null);
	}

	public String consultarValor(String cql) {

		Cursor cursor = null;

		String resposta = "SV";

		try {

			// The attach happens before the query so that caller SQL can reference order tables;
			// the finally block detaches even when the query throws.
			Repositorio.attach("Argos.db3", "ArgosPedidos.db3",
					"/data/data/raldetec.argos/databases/");

			SQLiteDatabase database = getDataBase("Argos.db3");

			cursor = database.rawQuery(cql, null);

			// Returns column 0 of the first row. With no rows the initial SV stays. On any
			// exception the text "|ERROR| - " plus the message is returned instead.
			if (cursor.moveToFirst()) {
				resposta = cursor.getString(0);
			}

		} catch (Throwable e) {

			resposta = "|ERROR| - " + e.getMessage();

		}

		finally {

			if (cursor != null) {
				try {
					cursor.close();
				} catch (Throwable e) {
				}
			}

			Repositorio.detach("Argos.db3");

		}

		return resposta;
	}

	public boolean existeGrupoDesempenho() {

		boolean result = false;
		Cursor cursor = null;

		try {
			SQLiteDatabase database = getDataBase("Argos.db3");

			String cql = "SELECT DISTINCT descricaoGrupo FROM VendedorMetas";

			cursor = database.rawQuery(cql, null);

			if (cursor != null) {
				cursor.moveToFirst();
				// On an empty result moveToFirst is false and reading column 0 throws, so result
				// stays false; it only becomes true when a first row can be read.
				cursor.getString(0);
			}

			result = true;

		} catch (Throwable e) {

			Log.e("", e.getMessage());

		}

		finally {

			if (cursor != null) {
				try {
					cursor.close();
				} catch (Throwable e) {
				}
			}

		}

		return result;
	}
}
