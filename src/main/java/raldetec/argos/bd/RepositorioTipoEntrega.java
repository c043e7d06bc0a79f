/*
 * Reads delivery types from the Pedido_Cliente_TipoEntrega view in Argos.db3. It returns either
 * the rows allowed for one cliente, sorted by ordem, as an open cursor the caller reads and
 * closes, or the descricao of a single codigo.
 */
package raldetec.argos.bd;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import mob10.android.framework.bd.Repositorio;

public class RepositorioTipoEntrega extends Repositorio {
	public static String VIEW_TAB_TipoEntrega = "Pedido_Cliente_TipoEntrega";
	public static String VIEW_COL_Codigo = "codigo";
	public static String VIEW_COL_Descricao = "descricao";
	public static String VIEW_COL_Padrao = "padrao";
	public static String VIEW_COL_Ordem = "ordem";
	public static String VIEW_COL_Cliente = "cliente";
	
	private static RepositorioTipoEntrega instanciaRepositorio;
	
	public static RepositorioTipoEntrega instance()
	{
		if(instanciaRepositorio == null)
			instanciaRepositorio = new RepositorioTipoEntrega();
		return instanciaRepositorio;
	}
	
	/**
	 * Consultar as informações do tipo de entrega do cliente.
	 */
	public Cursor consultarTipoEntregaCliente(String codigoCliente)
	{
		SQLiteDatabase db = Repositorio.getDataBase("Argos.db3");
		
		String whereInsideTabelaPreco = 
		VIEW_COL_Cliente + " = ? ";

		// Each row carries codigo, descricao and padrao. The cliente value is bound as a
		// parameter, so an unknown client gives an empty cursor.
		return db.query(VIEW_TAB_TipoEntrega, 
				new String[] { VIEW_COL_Codigo, VIEW_COL_Descricao, VIEW_COL_Padrao },
				whereInsideTabelaPreco,
				new String[] { String.valueOf(codigoCliente) }, null, null, 
				VIEW_COL_Ordem);
	}
	
	/**
	 * Only the first matching row is read. With no match, the method returns an empty string.
	 */
	public String consultarDescricaoTipoEntrega(String codigoTipoEntrega)
	{
		String descricaoTipoEntrega = "";
		SQLiteDatabase db = Repositorio.getDataBase("Argos.db3");
		
		String whereInsideTabelaPreco = 
		VIEW_COL_Codigo + " = ? ";

		Cursor c = db.query(VIEW_TAB_TipoEntrega, 
				new String[] { VIEW_COL_Descricao },
				whereInsideTabelaPreco,
				new String[] { String.valueOf(codigoTipoEntrega) }, null, null, null);
		
		if(c != null){
			if (c.moveToNext()) {
				descricaoTipoEntrega = c.getString(0);
			}
			if(c != null)
				c.close();
		}
		return descricaoTipoEntrega;
	}
}
