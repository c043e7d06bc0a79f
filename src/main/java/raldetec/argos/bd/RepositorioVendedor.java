/*
 * Reads and updates salesperson data in Argos.db3, from the Vendedor table, Vendedor_UF_Padrao and
 * VendedorMetas. Several methods read the first Vendedor row without a filter. Scalar lookups take
 * the first matching row, close the cursor and return a default, while list methods return open
 * cursors for the caller to close. atualizaFlexAcumulado is the one writer: it reads the stored
 * flex, adds an increment and writes the sum back.
 */
package raldetec.argos.bd;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.math.BigDecimal;

import mob10.android.framework.bd.Repositorio;

import raldetec.argos.util.Util;

public class RepositorioVendedor extends Repositorio {
	public static String TAB_Vendedor = "Vendedor";
	
	//Colunas
	public static String COL_id = "_id"; 
	public static String COL_Codigo = "codigo";
	public static String COL_Nome = "nome";
	public static String COL_FlexMensal = "flex";
	public static String COL_FlexPercentual = "flexPercentual";
	public static String COL_Cota = "cota";
	public static String COL_QuantidadeClientes = "totalClientes";
	public static String COL_Atendidos = "positivacaoClientes";
	public static String COL_Pedidos = "pedidos";
	public static String COL_Vendas = "vendas";
	public static String COL_UltimaVenda = "ultimaVenda";
	public static String COL_Grupo = "grupo";
	public static String COL_CotaUnidades = "cotaUnidades";
	public static String COL_VendasUnidades = "vendasUnidades";
	public static String COL_EmailSupervisor = "emailSupervisor";

	
	private static RepositorioVendedor instanciaRepositorio;
	
	public static RepositorioVendedor instance()
	{
		if(instanciaRepositorio == null)
			instanciaRepositorio = new RepositorioVendedor();
		return instanciaRepositorio;
	}
	
	/**
	 * Retornar as informações do vendedor a partir do grupo do mesmo
	 * @param grupo
	 * @param colunas
	 * @return
	 */
	public Cursor retornarInformacoesVendedorPorGrupo(String grupo, String... colunas)
	{
		// A null or empty grupo drops the filter and returns every Vendedor row. Otherwise only
		// rows whose grupo equals it are returned, with the requested columns.
		Cursor cursor = null;
		if(grupo != null && !grupo.equals(""))
		{
			cursor = 
			Repositorio.getDataBase("Argos.db3").query(TAB_Vendedor
				, colunas, COL_Grupo + " = ?"
				, new String[] { grupo }, null, null, null);	
		}else{
			cursor = 
			Repositorio.getDataBase("Argos.db3").query(TAB_Vendedor
				, colunas
				, null, null, null, null, null);
		}
		return cursor;
	}
	
	public Cursor retornarGruposVendedor(String... colunas)
	{
		// The condition grupo <> '' also excludes rows whose grupo is NULL, because that
		// comparison is not true in SQL.
		return Repositorio.getDataBase("Argos.db3").query(TAB_Vendedor
				, colunas
				, COL_Grupo + " <> ''", null, null, null, null);
	}
	
	/**
	 * Returns uf from the first row of Vendedor_UF_Padrao, or null when there are no rows.
	 */
	public String retornarUfPadrao()
	{
		String ufPadrao = null;
		
		SQLiteDatabase dbLocal = Repositorio.getDataBase("Argos.db3");
		
		Cursor cursor = dbLocal.rawQuery("SELECT uf FROM Vendedor_UF_Padrao", null);
		
		if(cursor != null && cursor.moveToFirst())
		{
			ufPadrao = cursor.getString(0);
		}
		if(cursor != null)
			cursor.close();
		
		return ufPadrao;
	}
	
	public void atualizaFlexAcumulado(BigDecimal flexAcumulado) 
	{
		if (flexAcumulado != null)
		{
			// This is the base value when there is no Vendedor row or its flex is null. Like the
			// stored value, it is cut to Util.casasDecimaisOperacao() decimals with ROUND_DOWN.
			BigDecimal flexAtual = new BigDecimal("0").setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);
			
			Cursor cursor = 
			Repositorio.getDataBase("Argos.db3")
				.query(TAB_Vendedor
						, new String[] { COL_FlexMensal }
						, null, null, null, null, null);

			if (cursor != null) 
			{
				if(cursor.moveToFirst())
				{
					String flexVendedor = cursor.getString(0);
					if (flexVendedor != null)
						flexAtual = 
						new BigDecimal(flexVendedor).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);
				}
				cursor.close();
			}
			
			// For example, with 2 decimals a stored "10.129" becomes 10.12, and adding 1.5 stores
			// "11.62". The increment is not rounded, so the sum keeps the larger of the two
			// scales.
			BigDecimal novoFlexAtual = flexAtual.add(flexAcumulado);

			ContentValues data = new ContentValues();
			
			String flex = novoFlexAtual.toString();
			data.put(COL_FlexMensal, flex);
			
			Repositorio.comecarTransacao("Argos.db3");
				Repositorio.getDataBase("Argos.db3")
					.update(TAB_Vendedor, data, null, null);
			Repositorio.finalizarTransacao("Argos.db3");
		}
	}
	
	public String consultarNomeVendedor(String codigoVendedor)
	{
		String nomeVendedor = "";
		Cursor cursor = 
		Repositorio.getDataBase("Argos.db3").query(TAB_Vendedor
				, new String[] {COL_Nome} 
				, COL_Codigo+ "= ?", new String[] { String.valueOf(codigoVendedor) }, null, null, null);
		
		if(cursor != null){
			if(cursor.moveToNext()){
				nomeVendedor = cursor.getString(0);
			}
			cursor.close();
		}
		return nomeVendedor;
	}
	
	/**
	 * Takes codigo from the first Vendedor row with no filter, and an empty table gives an empty
	 * string.
	 */
	public String consultarCodigoVendedor()
	{
		String codigoVendedor = "";
		
		Cursor cursor = 
		Repositorio.getDataBase("Argos.db3").query(TAB_Vendedor
				, new String[] {COL_Codigo } 
				, null, null, null, null, null);
		
		if(cursor != null){
			if(cursor.moveToNext()){
				codigoVendedor = cursor.getString(0);
			}
			cursor.close();
		}
		return codigoVendedor;
	}
	
	/**
	 * nome is the database name passed to getDataBase. The result is true only when the first
	 * Vendedor row has a non-null, non-empty codigo. Any exception while reading it is swallowed
	 * and leaves the result false.
	 */
	public boolean existeVendedorValido(String nome) {
		
		boolean existeVendedor = false;

		Cursor cursor = Repositorio.getDataBase(nome).query(TAB_Vendedor,
				new String[] { COL_Codigo }, null, null, null, null, null);

		if (cursor != null) {

			if (cursor.moveToNext()) {

				try {

					if (cursor.getString(0) != null && cursor.getString(0).length() > 0) {

						existeVendedor = true;

					}

				} catch (Exception e) {
				}

			}

			cursor.close();
		}
		return existeVendedor;
	}
	
	public String consultarEmailSupervisor(String codigoVendedor)
	{
		String emailSupervisor = "";
		Cursor cursor = 
		Repositorio.getDataBase("Argos.db3").query(TAB_Vendedor
				, new String[] {COL_EmailSupervisor} 
				, COL_Codigo+ "= ?", new String[] { String.valueOf(codigoVendedor) }, null, null, null);
		
		if(cursor != null){
			if(cursor.moveToNext()){
				emailSupervisor = cursor.getString(0);
			}
			cursor.close();
		}
		return emailSupervisor;
	}
	
	public Cursor listarGruposVendedorMetas()
	{
		SQLiteDatabase db = Repositorio.getDataBase("Argos.db3");
		
		// DISTINCT collapses the per-subgroup rows to one row for each codigoGrupo and
		// descricaoGrupo pair.
		String sqlQuery = "SELECT DISTINCT codigoGrupo, descricaoGrupo FROM VendedorMetas";
				
		return db.rawQuery(sqlQuery, null);
	}
	
	public Cursor listarSubgruposVendedorMetas(String codigoGrupo)
	{
		SQLiteDatabase db = Repositorio.getDataBase("Argos.db3");
		
		String sqlQuery = "SELECT codigoSubGrupo, descricaoSubGrupo, metaFinanceira, metaPositivacao, " +
				"\trealizadoFinanceiro, realizadoPositivacao, extra FROM VendedorMetas WHERE " +
				"\tcodigoGrupo = ? ";
				
		return db.rawQuery(sqlQuery, new String[] {codigoGrupo });
	}
}
