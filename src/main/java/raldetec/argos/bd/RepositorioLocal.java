/*
 * Lists the place names stored in CidadeBairroLista in Argos.db3.
 */
package raldetec.argos.bd;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import mob10.android.framework.bd.Repositorio;

public class RepositorioLocal extends Repositorio {

	private static RepositorioLocal instanciaRepositorio;

	public static String TAB_Local = "CidadeBairroLista";

	public static String COL_Local = "Local";

	public static RepositorioLocal instance() {

		if (instanciaRepositorio == null) {
			instanciaRepositorio = new RepositorioLocal();
		}

		return instanciaRepositorio;
	}

	/**
	 * Método retorna os locais cadastrados no sistema.
	 * 
	 * @return Cursor contendo o nome dos locais
	 */
	public Cursor listarLocais() {

		SQLiteDatabase database = getDataBase("Argos.db3");

		// The alias keeps the result column named Local. No filter or ORDER BY is given, and the
		// caller must close the cursor.
		Cursor cursor = database.query(TAB_Local,
				new String[] { COL_Local + " as Local" }, null, null, null,
				null, null);

		return cursor;
	}

}
