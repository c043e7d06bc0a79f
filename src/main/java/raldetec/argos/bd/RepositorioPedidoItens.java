/*
 * Reads order items from ArgosPedidos.db3, either from the pending table PedidoItens, from the
 * history table HistoricoPedidoItens, or from both combined, matching on the order number. The
 * singleton from instance() gives callers one shared repository, and each listing method returns
 * an open Cursor that the caller must close.
 */
package raldetec.argos.bd;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import mob10.android.framework.bd.Repositorio;

public class RepositorioPedidoItens extends Repositorio {
	public static String TAB_PedidoItens = "PedidoItens";
	public static String TAB_HistoricoPedidoItens = "HistoricoPedidoItens";

	public static String COL_id = "_id";
	public static String COL_pedido = "pedido";
	public static String COL_produto = "produto";
	public static String COL_apresentacao = "apresentacao";
	public static String COL_quantidade = "quantidade";
	public static String COL_preco = "preco";
	public static String COL_desconto =  "desconto";
	public static String COL_precoTabela = "precoTabela";
	

	// Singleton do repositorio
	private static RepositorioPedidoItens instanciaRepositorio;
	/**
	 * Builds the instance on the first call and returns that same object on every later call.
	 */
	public static RepositorioPedidoItens instance() {
		if (instanciaRepositorio == null) {
			instanciaRepositorio = new RepositorioPedidoItens();
		}
		return instanciaRepositorio;
	}
	
	/**
	 * Retorna os itens do pedido informado, a enviar e do histórico
	 * @return
	 */
	public Cursor listarItensPedidoTudo(String numeroPedido) {
		SQLiteDatabase db = Repositorio.getDataBase("ArgosPedidos.db3");
		// UNION drops rows that are identical across the two tables, so an item copied unchanged
		// into history is listed once; a row that differs in any column, such as _id, appears
		// twice.
		String sql = "SELECT DISTINCT " + COL_id + ", " + COL_pedido + ", " + COL_produto + ", " + COL_apresentacao + ", " + COL_quantidade + ", " + COL_preco + ", " + COL_desconto + " " +
		     	"FROM " + TAB_PedidoItens + " " +
		     	"WHERE " + COL_pedido + " = ? " +
		     	"UNION " +
		     	"SELECT DISTINCT " + COL_id + ", " + COL_pedido + ", " + COL_produto + ", " + COL_apresentacao + ", " + COL_quantidade + ", " + COL_preco + ", " + COL_desconto + " " +
		     	"FROM " + TAB_HistoricoPedidoItens + " " +
		     	"WHERE " + COL_pedido + " = ? ";
	
	   // The same order number fills both placeholders, one for each half of the UNION.
	   return db.rawQuery(sql, new String[]{numeroPedido, numeroPedido});
	}

	/**
	 * Retorna todos os itens do pedido
	 * @param numeroPedido
	 * @return
	 */
	public Cursor listarItensPedido(String numeroPedido) {
		SQLiteDatabase db = Repositorio.getDataBase("ArgosPedidos.db3");
		// No ORDER BY is given, so rows come back in whatever order SQLite chooses.
		return db.query(TAB_PedidoItens, new String[] {COL_id, COL_pedido, COL_produto, COL_apresentacao, COL_quantidade, COL_preco, COL_desconto}, COL_pedido + " = ? ", new String[] { String.valueOf(numeroPedido) }, null, null, null);
	}
	
	/**
	 * Retorna todos os itens do pedido do histórico
	 * @param numeroPedido
	 * @return a lista de itens
	 */
	public Cursor listarItensPedidoHistorico(String numeroPedido) {
		SQLiteDatabase db = Repositorio.getDataBase("ArgosPedidos.db3");
		return db.query(
				TAB_HistoricoPedidoItens, 
				new String[] {COL_id, COL_pedido, COL_produto, 
						COL_apresentacao, COL_quantidade, COL_preco, 
						COL_desconto}, COL_pedido + " = ? ", new String[] { String.valueOf(numeroPedido) }, null, null, null);
	}
	
	/**
	 * Retorna a quantidade de flex (em moeda) do pedido determinado
	 * @param numeroPedido
	 * @return
	 */
	public String retornaFlexPedido(String numeroPedido) {
		SQLiteDatabase db = Repositorio.getDataBase("ArgosPedidos.db3");
		// Sums (preco - precoTabela) * quantidade over the order's pending items; for example,
		// preco 12, precoTabela 10 and quantidade 3 add 6, while an item priced under the table
		// price subtracts.
		Cursor cursor = db.query(TAB_PedidoItens, new String[] {"SUM((" + COL_preco + "-" + COL_precoTabela + ")*" + COL_quantidade + ")"}, COL_pedido + " = ?", new String[] { String.valueOf(numeroPedido) }, null, null, null);
		String retorno = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// A net total of exactly 0.0, such as one item at +5 and another at -5, leaves the
				// result null, just as when no row is read.
				if (cursor.getDouble(0) != 0.0) {
					retorno = "" + cursor.getString(0);
				}
			}
			cursor.close();
		}
		return retorno;
	}
}
