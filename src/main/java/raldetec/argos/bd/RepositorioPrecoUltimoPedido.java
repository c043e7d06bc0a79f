/*
 * Keeps one remembered price, discount and quantity per client and product in PrecoUltimoPedido of
 * ArgosPedidos.db3. cadastrarValores first asks consultarValores for an existing row, then updates
 * it by _id or inserts a new one. Repeated saves for a pair therefore overwrite the first matching
 * row instead of adding rows.
 */
package raldetec.argos.bd;

import android.content.ContentValues;
import android.database.Cursor;

import mob10.android.framework.bd.Repositorio;

/**
 * Sugere o preço baseado no último item do mesmo cliente e mesmo produto
 */
public class RepositorioPrecoUltimoPedido extends Repositorio {

	public static String TAB_PrecoUltimoPedido = "PrecoUltimoPedido";
	
	public static String COL_id = "_id";
	public static String COL_Cliente = "cliente";
	public static String COL_Produto = "produto";
	public static String COL_Preco = "preco";
	public static String COL_PrecoTabela = "precoTabela";	
	public static String COL_Desconto = "desconto";
	public static String COL_DescontoAdicional = "descontoAdicional";
	public static String COL_Quantidade = "quantidade";

	private static RepositorioPrecoUltimoPedido instanciaRepositorio;
	
	public static RepositorioPrecoUltimoPedido instance() {
		
		if (instanciaRepositorio == null) {
			instanciaRepositorio = new RepositorioPrecoUltimoPedido();
		}
		
		return instanciaRepositorio;
	}

	
	/**
	 * Returns an open cursor over the pair's rows, with _id at index 0, then preco, desconto,
	 * descontoAdicional and quantidade; the caller closes it.
	 */
	public Cursor consultarValores(String cliente, String produto) {
		
		Cursor cursor = Repositorio.getDataBase("ArgosPedidos.db3").query(
																	TAB_PrecoUltimoPedido, 
																	new String[] {COL_id, COL_Preco, COL_Desconto, COL_DescontoAdicional, COL_Quantidade}, 
																	COL_Cliente + " = ? AND " +									
																	COL_Produto + " = ?", 
																	new String[] {cliente, produto}, 
																	null, null, null);
		
		return cursor;
	}
	
	
	public void cadastrarValores(String cliente, String produto, String preco, String desconto, String quantidade) {
		String id = null;
		
		Cursor cursor = consultarValores(cliente, produto);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// Only the first matching row's id is kept, so that row is the one updated.
				id = cursor.getString(0);
			}

			cursor.close();
		}
		
		// precoTabela and descontoAdicional are not put here, so an update leaves their stored
		// values untouched.
		ContentValues contentValues = new ContentValues();
		contentValues.put(COL_Cliente, cliente);
		contentValues.put(COL_Produto, produto);
		contentValues.put(COL_Preco, preco);
		contentValues.put(COL_Desconto, desconto);
		contentValues.put(COL_Quantidade, quantidade);
		
		if (id != null) {
			Repositorio.comecarTransacao("ArgosPedidos.db3");
			Repositorio.getDataBase("ArgosPedidos.db3").update(TAB_PrecoUltimoPedido, contentValues, COL_id + " = ?", new String[] {id});
			Repositorio.finalizarTransacao("ArgosPedidos.db3");
		} 
		else {
			Repositorio.comecarTransacao("ArgosPedidos.db3");
			Repositorio.getDataBase("ArgosPedidos.db3").insert(TAB_PrecoUltimoPedido, null, contentValues);
			Repositorio.finalizarTransacao("ArgosPedidos.db3");
		}
	}
	
	
}
