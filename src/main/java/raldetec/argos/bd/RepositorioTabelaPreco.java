/*
 * Looks up price tables in Argos.db3, through the Pedido_Cliente_TabelaPreco view filtered by
 * cliente or codigo, and through the TabelaPreco table, which is counted or loaded whole into a
 * map. Single-value lookups read only the first matching row, close the cursor and fall back to a
 * default when nothing matches.
 */
package raldetec.argos.bd;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

import mob10.android.framework.bd.Repositorio;

public class RepositorioTabelaPreco extends Repositorio {
	public static String TAB_TabelaPreco = "TabelaPreco";
	
	//Colunas
	public static String COL_id = "_id";
	public static String COL_Codigo = "codigo";
	public static String COL_Descricao = "descricao";
	
	public static String VIEW_TAB_TabelaPreco = "Pedido_Cliente_TabelaPreco";
	public static String VIEW_COL_Codigo = "codigo";
	public static String VIEW_COL_Descricao = "descricao";
	public static String VIEW_COL_Padrao = "padrao";
	public static String VIEW_COL_Ordem = "ordem";
	public static String VIEW_COL_Cliente = "cliente";
	
	private static RepositorioTabelaPreco instanciaRepositorio;
	
	public static RepositorioTabelaPreco instance()
	{
		if(instanciaRepositorio == null)
			instanciaRepositorio = new RepositorioTabelaPreco();
		return instanciaRepositorio;
	}
	
	/**
	 * Consultar as informações da tabela de preço do cliente.
	 */
	public Cursor consultarTabelaPrecoCliente(String codigoCliente)
	{
		SQLiteDatabase db = Repositorio.getDataBase("Argos.db3");
		
		String whereInsideTabelaPreco = 
		VIEW_COL_Cliente + " = ? ";

		return db.query(VIEW_TAB_TabelaPreco, 
				new String[] { VIEW_COL_Codigo, VIEW_COL_Descricao, VIEW_COL_Padrao },
				whereInsideTabelaPreco,
				new String[] { String.valueOf(codigoCliente) }, null, null, 
				VIEW_COL_Ordem);
	}
	
	/**
	 * Returns the descricao of the first view row whose codigo matches, or an empty string when no
	 * row matches.
	 */
	public String consultarDescricaoTabelaPreco(String codigoTabelaPreco)
	{
		String descricaoTabelaPreco = "";
		SQLiteDatabase db = Repositorio.getDataBase("Argos.db3");
		
		String whereInsideTabelaPreco = 
		VIEW_COL_Codigo + " = ? ";

		Cursor c = db.query(VIEW_TAB_TabelaPreco, 
				new String[] { VIEW_COL_Descricao },
				whereInsideTabelaPreco,
				new String[] { String.valueOf(codigoTabelaPreco) }, null, null, null);
		
		if(c != null){
			if (c.moveToNext()) {
				descricaoTabelaPreco = c.getString(0);
			}
			if(c != null)
				c.close();
		}
		return descricaoTabelaPreco;
	}
	
	/**
	 * Null or blank input maps to table 1. Otherwise the string is parsed as it is, so "3" gives
	 * 3, and non-numeric text makes Integer.valueOf throw NumberFormatException.
	 */
	public int formatarCodigoTabelaPreco(String tabelaPreco)
	{
		int tabelaPrecoInt = 0;
		if(tabelaPreco == null || tabelaPreco.trim().length() <= 0)
		{
			tabelaPrecoInt = 1;
		}else{
			tabelaPrecoInt = Integer.valueOf(tabelaPreco);
		}
		return tabelaPrecoInt;
	}
	
	/**
	 * The initial 1 is kept only if the query returns null. Otherwise the result is the
	 * TabelaPreco row count, which may be 0.
	 */
	public int quantidadeTabelas()
	{
		int quantTab = 1;
		Cursor c = Repositorio.getDataBase("Argos.db3").query(TAB_TabelaPreco, new String[]{COL_id}, null, null, null, null, null);
		if(c != null)
		{
			quantTab = c.getCount();
			c.close();	
		}
		
		return quantTab;
	}
	
	/**
	 * Builds a map keyed by codigo, read as an int. If two rows share a codigo, the later row's
	 * descricao overwrites the earlier one.
	 */
	public HashMap<Integer, String> retornarHashTabelaPreco()
	{
		HashMap<Integer, String> tabelaPreco = new HashMap<Integer, String>();
		Cursor c = Repositorio.getDataBase("Argos.db3").query(TAB_TabelaPreco
				, new String[]{COL_Codigo, COL_Descricao}
				, null, null, null, null, null);
		
		if(c != null)
		{
			while(c.moveToNext())
			{
				tabelaPreco.put(c.getInt(0), c.getString(1));
			}
			c.close();
		}
		return tabelaPreco;
	}
}
