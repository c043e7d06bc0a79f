package raldetec.argos.bd;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import mob10.android.framework.bd.Repositorio;

/**
 * Singleton repository for recorded locations in ArgosPedidos.db3.
 */
public class RepositorioLocalizacao extends Repositorio {

	private static RepositorioLocalizacao instanciaRepositorio;

	public static String TAB_Localizacao = "Localizacao";

	public static String COL_id = "_id";
	public static String COL_Latitude = "latitude";
	public static String COL_Longitude = "longitude";
	public static String COL_Data = "data";
	public static String COL_Fonte = "fonte";

	public static RepositorioLocalizacao instance() {

		if (instanciaRepositorio == null) {

			instanciaRepositorio = new RepositorioLocalizacao();
		}

		return instanciaRepositorio;
	}

	/**
	 * Insere nova localização no banco de dados.
	 * 
	 * @param latitude
	 * @param longitude
	 * @param data
	 * @param fonte
	 */
	public void inserirLocalizacao(String latitude, String longitude,
			String data, String fonte) {

		String arquivo = "ArgosPedidos.db3";

		ContentValues valores = new ContentValues();

		valores.put(COL_Latitude, latitude);
		valores.put(COL_Longitude, longitude);
		valores.put(COL_Data, data);
		valores.put(COL_Fonte, fonte);

		comecarTransacao(arquivo);

		SQLiteDatabase database = getDataBase(arquivo);

		database.insert(TAB_Localizacao, null, valores);

		finalizarTransacao(arquivo);
	}

	/**
	 * Retorna último registro de localização efetuado no banco de dados.
	 * 
	 * @return Cursor
	 */
	public Cursor retornaUltimaLocalizacao() {

		SQLiteDatabase database = getDataBase("ArgosPedidos.db3");

		Cursor cursor = database.query(TAB_Localizacao, new String[] { COL_id,
				COL_Latitude, COL_Longitude, COL_Data, COL_Fonte }, null, null,
				null, null, COL_id + " DESC", "1");

		return cursor;
	}

	/**
	 * Remove a localização específica passada por parâmetro.
	 * 
	 * @param id
	 */
	public void removeLocalizacao(int id) {

		SQLiteDatabase database = getDataBase("ArgosPedidos.db3");

		database.delete(TAB_Localizacao, COL_id + " = ?",
				new String[] { "" + id });
	}

	/**
	 * Remove todas as localizações presentes na tabela "Localizacao".
	 */
	public void removeLocalizacoes() {

		SQLiteDatabase database = getDataBase("ArgosPedidos.db3");

		database.delete(TAB_Localizacao, null, null);
	}

}
