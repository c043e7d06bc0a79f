/*
 * Reads the StatusPedido table of Argos.db3, either as a full list sorted by the ordem column or
 * filtered to one codigo, always projecting codigo, descricao and cor in that order. Both methods
 * hand back the open cursor for the caller to read and close.
 */
package raldetec.argos.bd;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import mob10.android.framework.bd.Repositorio;

public class RepositorioStatusPedido extends Repositorio {
	public static String TAB_StatusPedido = "StatusPedido";
	
	public static String COL_id = "_id";
	public static String COL_Codigo = "codigo";
	public static String COL_Descricao = "descricao";
	public static String COL_Cor = "cor";
	public static String COL_Ordem = "ordem";
	
	private static RepositorioStatusPedido instanciaRepositorio;	
	
	/**
	 * Lazily creates the single shared instance on the first call and returns that same instance
	 * afterward.
	 */
	public static RepositorioStatusPedido instance() {
		if(instanciaRepositorio == null)
			instanciaRepositorio = new RepositorioStatusPedido();
		return instanciaRepositorio;
	}
	
	/**
	 * Retorna o cursor com os status do pedido, ordenados pela coluna de ordem.
	 * */
	public Cursor listarStatusPedido()
	{
		SQLiteDatabase db = Repositorio.getDataBase("Argos.db3");
			
		return db.query(TAB_StatusPedido
				, new String[] { COL_Codigo, COL_Descricao, COL_Cor } 
				, null, null, null, null, COL_Ordem);	
	}
	
	/**
	 * Retornar informações do status do pedido
	 * @param codigoStatus
	 * @return
	 */
	public Cursor retornarStatusPedido(String codigoStatus)
	{
		SQLiteDatabase db = Repositorio.getDataBase("Argos.db3");
		
		// codigoStatus is bound as a parameter to codigo = ?, so an unknown code yields an empty
		// cursor, not null.
		return db.query(TAB_StatusPedido
				, new String[] { COL_Codigo, COL_Descricao, COL_Cor }
				, "codigo = ?", new String[]{codigoStatus}, null, null, null);
	}
}
