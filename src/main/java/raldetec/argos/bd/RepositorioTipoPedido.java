/*
 * Serves order-type data from Argos.db3 in two shapes. The per-client list comes from the
 * Pedido_Cliente_TipoPedido view, ordered by ordem, while the description and minimum-value
 * lookups go straight to the TipoPedido table, keyed by codigo. Each single-value lookup reads
 * only the first matching row and closes its cursor before returning. The minimum values are
 * returned as the column's text, not as numbers.
 */
package raldetec.argos.bd;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import mob10.android.framework.bd.Repositorio;

public class RepositorioTipoPedido extends Repositorio {
	public static String TAB_TipoPedido = "TipoPedido";
	//Colunas
	public static String COL_Codigo = "codigo";
	public static String COL_ValorMinimoTotal = "valorMinimoTotal";
	public static String COL_ValorMinimoParcela = "valorMinimoParcela";
	
	public static String VIEW_TAB_TipoPedido = "Pedido_Cliente_TipoPedido";
	public static String VIEW_COL_Codigo = "codigo";
	public static String VIEW_COL_Descricao = "descricao";
	public static String VIEW_COL_Padrao = "padrao";
	public static String VIEW_COL_Ordem = "ordem";
	public static String VIEW_COL_Cliente = "cliente";
	
	public static final String TIPO_PEDIDO_NAOVENDA = "NV"; 
	
	private static RepositorioTipoPedido instanciaRepositorio;
	
	public static RepositorioTipoPedido instance()
	{
		if(instanciaRepositorio == null)
			instanciaRepositorio = new RepositorioTipoPedido();
		return instanciaRepositorio;
	}
	
	/**
	 * Consultar as informações do tipo de pedido do cliente.
	 */
	public Cursor consultarTipoPedidoCliente(String codigoCliente)
	{
		SQLiteDatabase db = Repositorio.getDataBase("Argos.db3");
		
		String whereInsideTabelaPreco = 
		VIEW_COL_Cliente + " = ? ";

		// Result rows carry codigo, descricao and padrao, and the cursor stays open for the caller
		// to close.
		return db.query(VIEW_TAB_TipoPedido, 
				new String[] { VIEW_COL_Codigo, VIEW_COL_Descricao, VIEW_COL_Padrao },
				whereInsideTabelaPreco,
				new String[] { String.valueOf(codigoCliente) }, null, null, 
				VIEW_COL_Ordem);
	}
	
	/**
	 * Selects the descricao column from the TipoPedido table itself, not from the view. It returns
	 * an empty string when the codigo is not found.
	 */
	public String consultarDescricaoTipoPedido(String codigoTipoPedido)
	{
		String descricaoTipoPedido = "";
		SQLiteDatabase db = Repositorio.getDataBase("Argos.db3");
		
		String whereInsideTabelaPreco = 
		COL_Codigo + " = ? ";

		Cursor c = db.query(TAB_TipoPedido, 
				new String[] { VIEW_COL_Descricao },
				whereInsideTabelaPreco,
				new String[] { String.valueOf(codigoTipoPedido) }, null, null, null);
		
		if(c != null){
			if (c.moveToNext()) {
				descricaoTipoPedido = c.getString(0);
			}
			if(c != null)
				c.close();
		}
		return descricaoTipoPedido;
	}
	
	/**
	 * Unlike the description lookups, a missing codigo leaves the result null rather than empty,
	 * so callers must handle null. The value is read with getString even when it is stored as a
	 * number.
	 */
	public String consultarValorMinimoTipoPedido(String codigoTipoPedido)
	{		
		String codValorMinimo = null;
		SQLiteDatabase db = Repositorio.getDataBase("Argos.db3");
		
		String whereInsideTabelaPreco = 
		COL_Codigo + " = ? ";

		Cursor c = db.query(TAB_TipoPedido, 
				new String[] { COL_ValorMinimoTotal },
				whereInsideTabelaPreco,
				new String[] { String.valueOf(codigoTipoPedido) }, null, null, null);
		
		if(c != null){
			if (c.moveToNext()) {
				codValorMinimo = c.getString(0);
			}
			if(c != null)
				c.close();
		}
		return codValorMinimo;
	}
	
	/**
	 * Follows the same pattern as consultarValorMinimoTipoPedido but reads valorMinimoParcela, and
	 * it returns null when no row matches.
	 */
	public String consultarValorMinimoParcelaTipoPedido(String codigoTipoPedido)
	{		
		String codValorMinimoParcela = null;
		SQLiteDatabase db = Repositorio.getDataBase("Argos.db3");
		
		String whereInsideTabelaPreco = 
		COL_Codigo + " = ? ";

		Cursor c = db.query(TAB_TipoPedido, 
				new String[] { COL_ValorMinimoParcela },
				whereInsideTabelaPreco,
				new String[] { String.valueOf(codigoTipoPedido) }, null, null, null);
		
		if(c != null){
			if (c.moveToNext()) {
				codValorMinimoParcela = c.getString(0);
			}
			if(c != null)
				c.close();
		}
		return codValorMinimoParcela;
	}
}
