/*
 * Reads the list of order justifications from JustificativaPedido in Argos.db3, returning id, code
 * and description.
 */
package raldetec.argos.bd;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import mob10.android.framework.bd.Repositorio;

public class RepositorioJustificativaPedido extends Repositorio {

	private static RepositorioJustificativaPedido instanciaRepositorio;

	public static String TAB_JustificativaPedido = "JustificativaPedido";

	public static String COL_id = "_id";
	public static String COL_Codigo = "codigo";
	public static String COL_Descricao = "descricao";
	public static String COL_Ordem = "ordem";

	/**
	 * Creates the single shared instance on the first call; later calls return the same object.
	 */
	public static RepositorioJustificativaPedido instance() {

		if (instanciaRepositorio == null) {

			instanciaRepositorio = new RepositorioJustificativaPedido();
		}

		return instanciaRepositorio;
	}

	/**
	 * Retorna os códigos e descrições do cadastro de justificativas de pedidos.
	 * 
	 * @return Cursor
	 */
	public Cursor consultarJustificativaPedido() {

		// Rows are ordered by ordem, which is not itself returned; the caller owns the cursor and
		// must close it.
		SQLiteDatabase database = getDataBase("Argos.db3");

		Cursor cursor = database.query(TAB_JustificativaPedido, new String[] {
				COL_id, COL_Codigo, COL_Descricao }, null, null, null, null,
				COL_Ordem);

		return cursor;
	}
}
