package raldetec.argos.bd;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import mob10.android.framework.bd.Repositorio;

/**
 * Payment terms come from Argos.db3, not from the orders database.
 */
public class RepositorioPrazo extends Repositorio {
	public static String TAB_Prazo = "Prazo";
	public static String COL_id = "_id";
	public static String COL_Codigo = "Codigo";
	public static String COL_Descricao = "Descricao";	
	public static String COL_NumeroTitulos = "titulos";	
	public static String COL_Prazo1 = "prazo1";
	public static String COL_Prazo2 = "prazo2";
	public static String COL_Prazo3 = "prazo3";
	public static String COL_Prazo4 = "prazo4";
	public static String COL_Prazo5 = "prazo5";

	// View que relaciona clientes e prazos
	public static String VIEW_TAB_Prazo = "Pedido_Cliente_Prazo";
	public static String VIEW_COL_Cliente = "cliente";
	public static String VIEW_COL_Codigo = "codigo";
	public static String VIEW_COL_Descricao = "descricao";
	public static String VIEW_COL_Ordem = "ordem";
	public static String VIEW_COL_Padrao = "padrao";
	public static String VIEW_COL_DescontoMaximoItem = "descontoMaximoItem";
	public static String VIEW_COL_DescontoComercial = "descontoComercial";
	
	// Singleton do repositorio
	private static RepositorioPrazo instanciaRepositorio;
	public static RepositorioPrazo instance() {
		if (instanciaRepositorio == null) {
			instanciaRepositorio = new RepositorioPrazo();
		}
		return instanciaRepositorio;
	}
	
	/**
	 * Retorna a descrição do prazo de acordo com o código informado
	 * @param id
	 * @return
	 */
	public String consultarDescricaoPrazo(String id) {
		SQLiteDatabase db = Repositorio.getDataBase("Argos.db3");
		Cursor cursor = db.query(TAB_Prazo, new String[]{COL_Descricao, COL_NumeroTitulos, COL_Prazo1, COL_Prazo2, COL_Prazo3, COL_Prazo4, COL_Prazo5}, COL_Codigo + " = ?", new String[] { String.valueOf(id) }, null, null, null);
		// Only the first row matching the code is used.
		if (cursor != null && cursor.moveToNext()) {
			int titulos = cursor.getInt(1);
			String descricao = cursor.getString(0);
			cursor.close();
			// A term with zero titles is shown as cash ("À VISTA") whatever its stored
			// description.
			if (titulos == 0) {
				return "\u00c0 VISTA";
			} else {
				return descricao;
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		// An unknown code gives an empty string.
		return "";
	}
	
	/**
	 * Retorna o número de titulos do prazo informado
	 * @param codigoPrazo
	 * @return
	 */
	public int consultarTitulosPrazo(String codigoPrazo) {
		SQLiteDatabase db = Repositorio.getDataBase("Argos.db3");
		Cursor cursor = db.query(TAB_Prazo, new String[]{COL_NumeroTitulos}, COL_Codigo + " = ?", new String[] { String.valueOf(codigoPrazo) }, null, null, null);
		// An unknown code gives 0, the same value as a cash term.
		int titulos = 0;
		if (cursor != null) {
			if (cursor.moveToNext()) {
				titulos = cursor.getInt(0);
			}
			cursor.close();
		}
		return titulos;
	}

	/**
	 * Retorna todos os prazos relacionados a um cliente
	 * @return
	 */
	public Cursor consultarPrazoCliente(String cliente) {
		SQLiteDatabase db = Repositorio.getDataBase("Argos.db3");
		String[] colunas = new String[]{VIEW_COL_Codigo, VIEW_COL_Descricao, VIEW_COL_Padrao, VIEW_COL_DescontoComercial};
		// Sorted by ordem; the caller must close the cursor.
		return db.query(VIEW_TAB_Prazo, colunas, VIEW_COL_Cliente + " = ? ", new String[] { String.valueOf(cliente) }, null, null, VIEW_COL_Ordem);
	}
	
	/**
	 * Retorna o desconto comercial do cliente de acordo com o prazo
	 * @param cliente
	 * @param prazo
	 * @return
	 */
	public String consultarDescontoComercialCliente(String cliente, String prazo) {
		SQLiteDatabase db = Repositorio.getDataBase("Argos.db3");
		String[] colunas = new String[]{VIEW_COL_DescontoComercial};
		Cursor cursor = db.query(VIEW_TAB_Prazo, colunas, VIEW_COL_Cliente + " = ? AND " + VIEW_COL_Codigo + " = ? ", new String[] { String.valueOf(cliente), String.valueOf(prazo) }, null, null, null);
		// Default when the client and term pair has no row; the value is kept as text.
		String desconto = "0.0";
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				desconto = cursor.getString(0);
			}
			cursor.close();
		}
		return desconto;
	}
	
	/**
	 * Retorna o desconto por item do cliente de acordo com o prazo
	 * @param cliente
	 * @param prazo
	 * @return
	 */
	public String consultarDescontoPorPrazoCliente(String cliente, String prazo) {
		String[] colunas = new String[]{VIEW_COL_DescontoMaximoItem};
		Cursor cursor = null;
		String desconto = "0.0";
		// Any Throwable from opening or querying, errors included, leaves "0.0"; finally always
		// closes the cursor.
		try {
			SQLiteDatabase db = Repositorio.getDataBase("Argos.db3");
			cursor = db.query(VIEW_TAB_Prazo, colunas, VIEW_COL_Cliente + " = ? AND " + VIEW_COL_Codigo + " = ? ", new String[] { String.valueOf(cliente), String.valueOf(prazo) }, null, null, null);
			if (cursor.moveToFirst()) {
				desconto = cursor.getString(0);
			}
		} catch (Throwable e) {
			// Em caso de falha na consulta, mantém o desconto padrão
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return desconto;
	}
}
