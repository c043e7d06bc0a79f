package raldetec.argos.bd;

import android.database.Cursor;

import java.math.BigDecimal;

import mob10.android.framework.bd.Repositorio;

import raldetec.argos.util.Descontos;
import raldetec.argos.util.Util;

/**
 * Loads discount limits from the per-client draft table into Descontos, and rebuilds that table.
 */
public class RepositorioDesconto extends Repositorio {
	
	private static RepositorioDesconto instanciaRepositorio;
	
	public static String VIEW_TAB_Desconto = "Pedido_Cliente_Produto_Rascunho";
	// Tabela de produtos, porém com os descontos "embutidos"
	
	public static String VIEW_COL_Cliente = "cliente";
	public static String VIEW_COL_Produto = "produto";
	public static String VIEW_COL_Uf = "uf";
	public static String VIEW_COL_DescontoAutomatico = "descontoAutomatico";
	public static String VIEW_COL_DescontoMaximoVendedor = "descontoMaximoVendedor";
	public static String VIEW_COL_DescontoMaximoEmpresa = "descontoMaximoEmpresa";
	public static String VIEW_COL_DescontoPorQuantidade = "descontoPorQuantidade";
	public static String VIEW_COL_QuantidadeDesconto = "quantidadeMinimaDesconto";
	public static String VIEW_COL_AumentoMaximo = "aumentoMaximo";
	
	public static RepositorioDesconto instance() {
		if (instanciaRepositorio == null) {
			instanciaRepositorio = new RepositorioDesconto();
		}
		
		return instanciaRepositorio;
	}
	
	public void preencherDescontos(String codigoCliente, String codigoProduto, String UFCliente) {
		// Any error, including a missing draft table, is swallowed. Descontos then keeps whatever
		// was set before the failure.
		try {
		// Zeroing first means a client/product/UF with no rows ends with all discounts at zero.
		Descontos.zerarDescontos();
		// Rows are ordered by minimum quantity, so the quantity tiers are added in ascending
		// order.
		Cursor cursor = getDataBase("Argos.db3").query(VIEW_TAB_Desconto,
				new String[]{VIEW_COL_DescontoMaximoVendedor, VIEW_COL_DescontoMaximoEmpresa, VIEW_COL_DescontoAutomatico, VIEW_COL_DescontoPorQuantidade, 	VIEW_COL_QuantidadeDesconto, VIEW_COL_AumentoMaximo},
				VIEW_COL_Cliente + " = '" + escaparAspas(codigoCliente) + "' AND " + VIEW_COL_Produto + " = '" + escaparAspas(codigoProduto) + "' AND " + VIEW_COL_Uf + " = '" + escaparAspas(UFCliente) + "'",
				null, null, null, VIEW_COL_QuantidadeDesconto);

		if (cursor != null) {
			while (cursor.moveToNext()) {
				// These single values are overwritten on every row, so the last row wins.
				Descontos.setDescontoMaximoVendedor(bigDecimal(cursor.getString(0)));
				Descontos.setDescontoMaximoEmpresa(bigDecimal(cursor.getString(1)));
				Descontos.setDescontoAutomatico(bigDecimal(cursor.getString(2)));
				String aumentoMax = cursor.getString(5);
				// A null aumentoMaximo keeps the previous value.
				if (aumentoMax != null) {
					Descontos.setAumentoMaximo(bigDecimal(aumentoMax));
				}
				// The first argument is the minimum quantity (column 4) and the second is the
				// discount (column 3).
				Descontos.adicionarDescontoPorQuantidade(bigDecimal(cursor.getString(4)), bigDecimal(cursor.getString(3)));
			}
			cursor.close();
		}
		}
		catch (Throwable excessao) {
		}
	}
	
	/**
	 * Cria uma tabela rascunho com base na "Pedido_Cliente_Produto" para ter várias linhas 
	 * mas somente de um cliente e seus devidos descontos 
	 * @param cliente código do cliente
	 */
	public void transferirDadosTabelaTemporaria(String cliente) {
		// Limpar tabela Rascunho
		comecarTransacao("Argos.db3");
		// The table is dropped first, so CREATE TABLE below does not fail on a leftover copy.
		getDataBase("Argos.db3").execSQL("DROP TABLE IF EXISTS Pedido_Cliente_Produto_Rascunho");
		finalizarTransacao("Argos.db3");
		
		// Salva os produtos com seus respectivos descontos do Cliente
		comecarTransacao("Argos.db3");
		getDataBase("Argos.db3").execSQL("CREATE TABLE Pedido_Cliente_Produto_Rascunho AS SELECT * FROM Pedido_Cliente_Produto WHERE cliente = '" + escaparAspas(cliente) + "'");
		finalizarTransacao("Argos.db3");
		
		// Adiciona à tabela rascunho a coluna de aumento máximo.
		try {
			comecarTransacao("Argos.db3");
			// Copied rows get a null aumentoMaximo, which preencherDescontos skips.
			getDataBase("Argos.db3").execSQL("ALTER TABLE Pedido_Cliente_Produto_Rascunho ADD COLUMN aumentoMaximo REAL");
		}
		catch (Throwable throwable) { // Caso a Coluna Aumento Maximo já esteja criada na tabela, nada eh feito.
		}
		// This runs whether or not the ALTER failed, so the transaction is always closed.
		finalizarTransacao("Argos.db3");		
	}

	// Duplica aspas simples para uso seguro dentro de um literal SQL
	private static String escaparAspas(String valor) {
		return valor == null ? null : valor.replace("'", "''");
	}

	private static BigDecimal bigDecimal(String strValor) {
		if (strValor == null) strValor = "0";

		// ROUND_DOWN truncates: with 2 places, "12.349" becomes 12.34.
		return new BigDecimal(strValor).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);
	}
}
