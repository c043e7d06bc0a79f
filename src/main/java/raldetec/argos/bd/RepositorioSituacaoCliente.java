/*
 * Turns a client situation code into its description from SituacaoCliente in Argos.db3, and
 * returns the given value itself when no row matches.
 */
package raldetec.argos.bd;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import mob10.android.framework.bd.Repositorio;

public class RepositorioSituacaoCliente extends Repositorio {	
	private static RepositorioSituacaoCliente instanciaRepositorio;
	
	public static RepositorioSituacaoCliente instance() {
		if (instanciaRepositorio == null) {
			instanciaRepositorio = new RepositorioSituacaoCliente();
		}
		return instanciaRepositorio;
	}

	public static String TAB_SituacaoCliente 	= "SituacaoCliente";
	public static String COL_id 				= "_id";
	public static String COL_Codigo 			= "codigo";
	public static String COL_Descricao       	= "descricao";
	
	/**
	 * nomeBanco is bound as the codigo value and is not used as a base name. Example: "3" with no
	 * matching row returns "3". A null argument becomes "null" through String.valueOf, and null is
	 * returned if nothing matches that.
	 */
	public String consultarDescricaoSituacao(String nomeBanco) {
		SQLiteDatabase conexao = getDataBase("Argos.db3");
		Cursor cursor = conexao.query(TAB_SituacaoCliente,
				new String[]{COL_Descricao},
				COL_Codigo + " = ?",
				new String[]{String.valueOf(nomeBanco)}, null, null, null);

		// Only the first matching description is used, and the cursor is closed on both paths.
		if (cursor != null && cursor.moveToNext()) {
			String retorno = cursor.getString(0);
			cursor.close();
			return retorno;
		}
		if (cursor != null) {
			cursor.close();
		}
		
		return nomeBanco;
	}
}
