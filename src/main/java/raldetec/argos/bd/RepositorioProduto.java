/*
 * Reads product data from Argos.db3, mainly ProdutoListaTabela, whose rows are found by produto,
 * codigoApresentacao and uf and carry six price tables with matching reference prices. Most
 * queries bind their filters as arguments and hand back the open Cursor, so the caller reads
 * columns by index and closes it. Methods that return a map, number or flag close their own
 * cursor. The int tabela is concatenated into column names and picks which precoTabela and
 * precoReferencia column is read. Purchase history is built per client into HistoricoProdutos in
 * ArgosPedidos.db3 and then joined from Argos.db3 under the alias attached.
 */
package raldetec.argos.bd;

import android.database.Cursor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import mob10.android.framework.bd.Repositorio;
import mob10.android.framework.util.DataUtil;

import raldetec.argos.util.Util;

public class RepositorioProduto extends Repositorio {

	
	/**
	 * Column names used to assemble the SQL below. COL_CategoriaProduto is the column sinal, and
	 * COL_PrecoReferencia is a prefix completed with the table number, e.g. precoReferencia3.
	 */
	public static String COL_Produto = "produto";
	public static String COL_CodigoProduto = "codigo";
	public static String COL_CategoriaProduto = "sinal";
	public static String COL_DescricaoProduto = "descricao";
	public static String COL_NomeFornecedor = "nomeFornecedor";
	public static String COL_CodigoApresentacao = "codigoApresentacao";
	public static String COL_PrecoTabela1 = "precoTabela1";
	public static String COL_PrecoTabela2 = "precoTabela2";
	public static String COL_PrecoTabela3 = "precoTabela3";
	public static String COL_PrecoTabela4 = "precoTabela4";
	public static String COL_PrecoTabela5 = "precoTabela5";
	public static String COL_PrecoTabela6 = "precoTabela6";
	public static String COL_MultiploObrigatorio = "multiploObrigatorio";
	public static String COL_UnidadeProduto = "descricaoUnidade";
	public static String COL_QuantidadeDescontoProduto = "quantidadeMinimaDesconto";
	public static String COL_PorcentagemDescontoProduto = "descontoPorQuantidade";
	public static String COL_PorcentagemDescontoAutomatico = "descontoAutomatico";
	public static String COL_PrecoReferencia = "precoReferencia";
	public static String COL_SaldoEstoque = "saldoEstoque";
	
	private static RepositorioProduto instanciaRepositorio;
	
	public static RepositorioProduto instance() {

		if (instanciaRepositorio == null) {
			instanciaRepositorio = new RepositorioProduto();
		}

		return instanciaRepositorio;
	}
	
	
	/**
	 * Maps table numbers 1 to 6 to that table's price for the first matching row, keeping only
	 * prices above zero. For example, prices 10.50, 0, empty, 8, 0, 0 give {1=10.50, 4=8}, and no
	 * matching row gives an empty map.
	 */
	public HashMap<Integer, BigDecimal> retornarHashTabela(String CodigoProduto,
			String codigoApresentacao, String uf) {
		
		HashMap<Integer, BigDecimal> retorno = new HashMap<Integer, BigDecimal>();
		
		Cursor cursor = getDataBase("Argos.db3").rawQuery(
				"SELECT " +
						"precoTabela1, " +
						"precoTabela2, " + 
						"precoTabela3, " + 
						"precoTabela4, " + 
						"precoTabela5, " + 			
						"precoTabela6 " +  
				"FROM ProdutoListaTabela " +
				"WHERE 	produto = ? AND " +
				"	codigoApresentacao = ? AND " + 
				"	uf = ? ",
				
				new String[] {CodigoProduto, codigoApresentacao, uf});
		 
		 if (cursor != null) 
			{
		    	if (cursor.moveToFirst()) {
		    		BigDecimal tabela1 = bigDecimal(cursor.getString(0));
		    		
		    		if (tabela1 != null && tabela1.compareTo(BigDecimal.ZERO) > 0) {
		    			retorno.put(1, tabela1);
		    		}
		    		
		    		BigDecimal tabela2 = bigDecimal(cursor.getString(1));
		    		 
		    		if (tabela2 != null && tabela2.compareTo(BigDecimal.ZERO) > 0) {
		    			retorno.put(2, tabela2);
		    		}

		    		BigDecimal tabela3 = bigDecimal(cursor.getString(2));
		    		 
		    		if (tabela3 != null && tabela3.compareTo(BigDecimal.ZERO) > 0) {
		    			retorno.put(3, tabela3);
		    		}

		    		BigDecimal tabela4 = bigDecimal(cursor.getString(3));
		    		 
		    		if (tabela4 != null && tabela4.compareTo(BigDecimal.ZERO) > 0) {
		    			retorno.put(4, tabela4);
		    		}

		    		BigDecimal tabela5 = bigDecimal(cursor.getString(4));
		    		 
		    		if (tabela5 != null && tabela5.compareTo(BigDecimal.ZERO) > 0) {
		    			retorno.put(5, tabela5);
		    		}

		    		BigDecimal tabela6 = bigDecimal(cursor.getString(5));
		    		 
		    		if (tabela6 != null && tabela6.compareTo(BigDecimal.ZERO) > 0) {
		    			retorno.put(6, tabela6);
		    		}
				}
		    	
				cursor.close();
			}
				   
		return retorno;
	}
	
	
	/**
	 * Column indexes follow the inline comments: table n's price sits at 9 + 2n and its reference
	 * price at 10 + 2n, so table 3 reads 15 and 16. Indexes 9 and 10 are descontoMaximoVendedor
	 * and descontoMaximoEmpresa.
	 */
	public Cursor retornarProduto(String CodigoProduto, String codigoApresentacao,
			String uf) {

		Cursor cursor = getDataBase("Argos.db3").rawQuery(
										
				"SELECT _id, " +	// 0
				 	   "produto, " +// 1
				 	   "descricao, " +// 2
				 	   "nomeFornecedor, " +// 3
				 	   "saldoEstoque, " +// 4
				 	   RepositorioProduto.COL_UnidadeProduto +", " +// 5
				 	   RepositorioProduto.COL_PorcentagemDescontoAutomatico + ", " +// 6
				 	   RepositorioProduto.COL_PorcentagemDescontoProduto + ", " +// 7
				 	   RepositorioProduto.COL_QuantidadeDescontoProduto + ", " +// 8
				 	   "descontoMaximoVendedor, " + 
				 	   "descontoMaximoEmpresa, " +
				 	   "precoTabela1, " +// 11
				 	   "precoReferencia1, " +
				 	   "precoTabela2, " +
				 	   "precoReferencia2, " +
				 	   "precoTabela3, " +// 15
				 	   "precoReferencia3, " +
				 	   "precoTabela4, " +
				 	   "precoReferencia4, " +
				 	   "precoTabela5, " +   // 19
				 	   "precoReferencia5, " +
				 	   "precoTabela6, " +
				 	   "precoReferencia6, " +
				 	   "peso " +// 23
				 	   "FROM ProdutoListaTabela " +
				 	   "WHERE 	produto = ? AND " +
				 	   "	codigoApresentacao = ? AND " +
				 	   "	uf = ? ",
				 	   
				new String[] {CodigoProduto, codigoApresentacao,	uf });
		
		return cursor;
	}
	
	
	/**
	 * Looks up Produto by codigo rather than ProdutoListaTabela, so no presentation or uf is
	 * needed. The columns are codigo, descricao, saldoEstoque, peso, EAN13 and EAN14.
	 */
	public Cursor retornarProdutoSimples(String CodigoProduto) {

		Cursor cursor = getDataBase("Argos.db3").rawQuery(
				"SELECT codigo,	descricao, saldoEstoque, peso, EAN13, EAN14	" +
					"FROM Produto " +
					"WHERE 	codigo = ?",
				
				new String[] {CodigoProduto});
		
		return cursor;
	}
	
	
	/**
	 * Returns the stock of the first matching row, or 0 when no row matches, so a zero result does
	 * not tell a missing product from an empty stock.
	 */
	public double saldoEstoqueProduto(String produto, String codigoApresentacao, String uf) {
		Cursor cursor = getDataBase("Argos.db3").rawQuery(
					"SELECT saldoEstoque FROM ProdutoListaTabela WHERE 	produto = ? AND 	codigoApresentacao = ? AND 	uf = ? ",
					new String[] { produto, codigoApresentacao,	uf });

		double retorno = 0;
		
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				retorno = cursor.getDouble(0);
			}
			cursor.close();
		}

		return retorno;
	}
	
	
	public Cursor retornarProdutoListaTabelaSimples(String codigoProduto, String apresentacao, String uf) {
		 Cursor cursor = getDataBase("Argos.db3").rawQuery(""
		 		+ "SELECT produto, descricao, saldoEstoque, descricaoUnidade, multiploObrigatorio, peso, aliquotaST, aliquotaIPI "
		 		+ "FROM ProdutoListaTabela "
		 		+ "WHERE 	produto = ? AND " +
	 	  	 	  "		codigoApresentacao = ? AND " + 
	 	  	 	  "		uf = ? ",
	 	  	 	  
				new String[] {codigoProduto, apresentacao, uf});
		 
		 return cursor;
	}
	
	/**
	 * codigos is parsed by separarCodigos and each code gets its own placeholder, so "'A', 'B'"
	 * yields IN (?, ?) bound to A and B. uf is appended after the codes because its placeholder
	 * comes last. Column 4 is precoTabela and column 9 is precoReferencia of the chosen table;
	 * rows are ordered by quantidadeMinimaDesconto.
	 */
	public Cursor retornarProdutosPelosCodigos(String codigos, String uf, int tabela) {
		
		ArrayList<String> argumentos = separarCodigos(codigos);
		StringBuilder marcadores = new StringBuilder();
		for (int i = 0; i < argumentos.size(); i++) {
			marcadores.append(i == 0 ? "?" : ", ?");
		}
		argumentos.add(uf);
		
		String sql = ""
				+ "SELECT "
				+ 		"_id, "
				+ 		"produto, "
				+		""+COL_DescricaoProduto+", "
				+		""+COL_SaldoEstoque+", "
				+		"precoTabela"+tabela+", "
				+		""+COL_UnidadeProduto+", "
				+		""+COL_QuantidadeDescontoProduto+", "
				+		""+COL_PorcentagemDescontoProduto+", "
				+		""+COL_PorcentagemDescontoAutomatico+", "
				+		""+COL_PrecoReferencia+tabela+", "
				+ 		"codigoApresentacao, "
				+ 		"peso "
				+ "FROM ProdutoListaTabela "
				+ "WHERE 	produto IN ("+marcadores+") AND " 
				+ "	uf = ? "
				+ "ORDER BY quantidadeMinimaDesconto";
	 	  	 	  
		Cursor cursor = getDataBase("Argos.db3").rawQuery(sql, argumentos.toArray(new String[argumentos.size()]));
		return cursor;
	}
	
	
	/**
	 * Splits a comma-separated code list, dropping whitespace outside quotes and keeping
	 * single-quoted text as written, commas included. A doubled quote inside quotes is one literal
	 * quote. Examples: "A, B" gives [A, B], "'B C'" gives [B C], "'O''X'" gives [O'X], and null or
	 * "" gives an empty list.
	 */
	private static ArrayList<String> separarCodigos(String codigos) {
		ArrayList<String> lista = new ArrayList<String>();
		if (codigos == null) {
			return lista;
		}
		StringBuilder atual = new StringBuilder();
		boolean entreAspas = false;
		boolean teveAspas = false;
		for (int i = 0; i < codigos.length(); i++) {
			char c = codigos.charAt(i);
			if (entreAspas) {
				if (c == '\'') {
					// Two quotes in a row inside a quoted part stand for one quote character. i++
					// consumes the second quote so it is not read again as the closing one.
					if (i + 1 < codigos.length() && codigos.charAt(i + 1) == '\'') {
						atual.append('\'');
						i++;
					} else {
						entreAspas = false;
					}
				} else {
					atual.append(c);
				}
			} else if (c == '\'') {
				entreAspas = true;
				teveAspas = true;
			} else if (c == ',') {
				lista.add(atual.toString());
				atual.setLength(0);
				teveAspas = false;
			} else if (!Character.isWhitespace(c)) {
				atual.append(c);
			}
		}
		// The last item is added when it has text, was quoted or follows a comma. So "''" gives
		// [""] and "A," gives [A, ""], while an all-blank string gives an empty list.
		if (atual.length() > 0 || teveAspas || !lista.isEmpty()) {
			lista.add(atual.toString());
		}
		return lista;
	}
	
	
	/**
	 * In generic mode spaces become wildcards and the term may match anywhere: "ab cd" becomes
	 * %AB%CD%, matching any description containing AB and then CD. Otherwise "ab cd" becomes the
	 * prefix AB CD%. The same pattern is tested against the upper-cased description and against
	 * produto; filtro must not be null.
	 */
	public Cursor filtrarPorDescricao_ou_Codigo(String filtro, String sinal, int tabela, boolean somenteComEstoque, boolean filtroGenerico, String uf) {
		String selectionArgs;
		
		if (filtroGenerico) {
			selectionArgs = "%" + filtro.toUpperCase().replace(" ", "%") + "%";
		} else {
			selectionArgs = filtro.toUpperCase() + "%";
		}
		
		// Table n's price is at index 3 + n, e.g. table 1 at 4, and index 15 is the chosen table's
		// reference price.
		String sql =
				"SELECT DISTINCT _id" +// 0
							", descricao" +  // 1
							", sinal" +// 2
							", produto " +// 3
							", precoTabela1" +// 4
							", precoTabela2" +
							", precoTabela3" +
							", precoTabela4" +
							", precoTabela5" +
							", precoTabela6" +
							", "+ RepositorioProduto.COL_UnidadeProduto +// 10
							", " + RepositorioProduto.COL_QuantidadeDescontoProduto +// 11
							", " + RepositorioProduto.COL_PorcentagemDescontoProduto +// 12
							", " + RepositorioProduto.COL_NomeFornecedor +// 13
							", " + RepositorioProduto.COL_PorcentagemDescontoAutomatico +// 14
							", " + RepositorioProduto.COL_PrecoReferencia+tabela +// 15
							", codigoApresentacao" +
							", " + RepositorioProduto.COL_SaldoEstoque +// 17
							", " + RepositorioProduto.COL_MultiploObrigatorio +// 18
				" FROM ProdutoListaTabela" +
				" WHERE 	(upper("+ RepositorioProduto.COL_DescricaoProduto +") LIKE ?" +
							 " OR "+ RepositorioProduto.COL_Produto +" LIKE ?)" +
				" ";

		ArrayList<String> argumentos = new ArrayList<String>();
		argumentos.add(selectionArgs);
		argumentos.add(selectionArgs);

		// Each optional filter appends its clause and its argument together, keeping the
		// placeholders and the argument list in the same order.
		if (uf != null && uf.length() > 0) {
			sql += " AND uf = ? ";
			argumentos.add(uf);
		}
		
		if (sinal != null && sinal.length() > 0) {
			sql += " AND " + RepositorioProduto.COL_CategoriaProduto + " = ?";
			argumentos.add(sinal);
		}
		
		if (somenteComEstoque) {
			sql += " AND saldoEstoque > 0 ";
		}
		
		sql += " ORDER BY " + RepositorioProduto.COL_DescricaoProduto +", quantidadeUnidade, preco, " + RepositorioProduto.COL_PorcentagemDescontoProduto + " ";
		
		Cursor cursor = getDataBase("Argos.db3").rawQuery(sql, argumentos.toArray(new String[argumentos.size()])); 
			
		return cursor;
	}

	
	/**
	 * filtro is the supplier code, matched exactly against fornecedor. The columns come in the
	 * same order as in filtrarPorDescricao_ou_Codigo, so the same indexes apply.
	 */
	public Cursor listarPorFornecedor_e_Filtro(String filtro, String sinal, int tabela, boolean somenteComEstoque, String uf) {
		
		String sql =
				"SELECT DISTINCT _id, descricao, sinal, " +
					"produto, precoTabela1, precoTabela2, precoTabela3, precoTabela4, precoTabela5, precoTabela6, " +
					RepositorioProduto.COL_UnidadeProduto + ", " +
					RepositorioProduto.COL_QuantidadeDescontoProduto + ", " +
					RepositorioProduto.COL_PorcentagemDescontoProduto + ", " +					
					RepositorioProduto.COL_NomeFornecedor + ", " +
					RepositorioProduto.COL_PorcentagemDescontoAutomatico + ", " +
					RepositorioProduto.COL_PrecoReferencia+tabela+", " +
					"codigoApresentacao, " +
					RepositorioProduto.COL_SaldoEstoque + ", " +
					RepositorioProduto.COL_MultiploObrigatorio +
				" FROM ProdutoListaTabela" +
				" WHERE fornecedor = ? " +
				" ";

		ArrayList<String> argumentos = new ArrayList<String>();
		argumentos.add(filtro);

		if (uf != null && uf.length() > 0) {
			sql += " AND uf = ? ";
			argumentos.add(uf);
		}
		
		if (sinal != null && sinal.length() > 0) {
			sql += " AND " + RepositorioProduto.COL_CategoriaProduto + " = ?";
			argumentos.add(sinal);
		}
		
		if (somenteComEstoque) {
			sql += " AND saldoEstoque > 0 ";
		}
		
		sql += " ORDER BY " + RepositorioProduto.COL_DescricaoProduto +", quantidadeUnidade, preco, " + RepositorioProduto.COL_PorcentagemDescontoProduto + " ";
		
		Cursor cursor = getDataBase("Argos.db3").rawQuery(sql, argumentos.toArray(new String[argumentos.size()])); 
			
		return cursor;
	}

	
	/**
	 * Returns every presentation and uf row of one product, with the chosen table's price and
	 * reference price at indexes 4 and 5.
	 */
	public Cursor retornarProdutoPorTabela_e_Codigo(String pesquisa,
			int tabela) {

		String sql = "" +
				"SELECT DISTINCT " +
					"produto, " +
					"codigoApresentacao, " +
					"descricaoUnidade, " + 
					"quantidadeMinimaDesconto, " +
					"precoTabela"+tabela+", " +
					"precoReferencia"+tabela+", " +
					"saldoEstoque," +
					"multiploObrigatorio " +
				"FROM ProdutoListaTabela " +
				"WHERE 	produto = ? " +
				"";
		
			sql += "ORDER BY descricao, quantidadeUnidade, preco, " + RepositorioProduto.COL_PorcentagemDescontoProduto +" ";
			
		Cursor cursor = getDataBase("Argos.db3").rawQuery(sql, new String[] {pesquisa}); 
			
		return cursor;
	}
	
	/**
	 * Same columns as retornarProdutoPorTabela_e_Codigo, narrowed to one uf.
	 */
	public Cursor retornarProdutoPorTabela_UF_e_Codigo(String pesquisa, String uf, int tabela) {

		String sql = "" +
				"SELECT DISTINCT " +
					"produto, " +
					"codigoApresentacao, " +
					"descricaoUnidade, " + 
					"quantidadeMinimaDesconto, " +
					"precoTabela"+tabela+", " +
					"precoReferencia"+tabela+", " +
					"saldoEstoque," +
					"multiploObrigatorio " +
				"FROM ProdutoListaTabela " +
				"WHERE 	produto = ? AND " +
				"	uf = ? " +
				"";
		
			sql += "ORDER BY descricao, quantidadeUnidade, preco, " + RepositorioProduto.COL_PorcentagemDescontoProduto +" ";
			
		Cursor cursor = getDataBase("Argos.db3").rawQuery(sql, new String[] {pesquisa, uf}); 
			
		return cursor;
	}
	
	
	/**
	 * Lists the products that have more than one row for the uf, with the row count at index 1.
	 */
	public Cursor listarProdutosComMultiplosRegistros(String uf) {
		// Aspas simples escapadas para o literal SQL
		String ufSql = uf != null ? uf.replace("'", "''") : null;
		String sql = "" +
				"SELECT produto, COUNT(_id) " +
				"FROM ProdutoListaTabela " +
				"WHERE 	uf = '"+ufSql+"' " +
				"GROUP BY produto " +
				"HAVING COUNT(_id) > 1 ";
			
		Cursor cursor = getDataBase("Argos.db3").rawQuery(sql, null); 
			
		return cursor;
	}
	
	
	
	/**
	 * somaMeses adds the three monthly quantities. The join reads attached.HistoricoProdutos,
	 * which this method does not attach. The database holding it must already be attached under
	 * that name, with the table built by criarTabelaHistoricoProdutos. A non-empty fornecedor
	 * filters by supplier code through the CodigoFornecedor alias.
	 */
	public Cursor listarHistoricoProdutos(String fornecedor) {
		
		String sql = "";
		String[] argumentos = null;
		
		if (fornecedor != null && fornecedor.length() > 0) {
			sql = "SELECT DISTINCT "
					+ "	p.codigo, p.descricao, hp.mes1, hp.mes2, hp.mes3, hp.mes1 + hp.mes2 + hp.mes3 AS somaMeses, "
					+ "	f.codigo as CodigoFornecedor, f.nome as NomeFornecedor "
					+ "FROM Produto p "
					+ "	INNER JOIN Fornecedor f ON p.fornecedor = f.Codigo "
					+ "	INNER JOIN attached.HistoricoProdutos hp ON p.codigo = hp.Produto "
					+ " WHERE CodigoFornecedor = ? ";
			argumentos = new String[] { fornecedor };
		} else {
			sql = "SELECT DISTINCT "
					+ "	p.codigo, p.descricao, hp.mes1, hp.mes2, hp.mes3, hp.mes1 + hp.mes2 + hp.mes3 AS somaMeses, "
					+ "	f.codigo as CodigoFornecedor, f.nome as NomeFornecedor "
					+ "FROM Produto p "
					+ "	INNER JOIN Fornecedor f ON p.fornecedor = f.Codigo "
					+ "	INNER JOIN attached.HistoricoProdutos hp ON p.codigo = hp.Produto ";
		}
		
		sql += "ORDER BY descricao ";
		

		Cursor cursor = getDataBase("Argos.db3").rawQuery(sql, argumentos);

		return cursor;
	}
	
	
	public void criarTabelaHistoricoProdutos(String cliente) {
		
		// mes1 is the current month and mes2 and mes3 are the two before it, formatted yyyy-MM to
		// match strftime('%Y-%m'). Calendar rolls back across the year boundary. Each product's
		// quantities are summed per month for that client only.
		Calendar calendar = Calendar.getInstance();

		String mes1 = DataUtil.formataData(calendar.getTime(), "yyyy-MM");

		calendar.add(Calendar.MONTH, -1);
		String mes2 = DataUtil.formataData(calendar.getTime(), "yyyy-MM");

		calendar.add(Calendar.MONTH, -1);
		String mes3 = DataUtil.formataData(calendar.getTime(), "yyyy-MM");
		
		// Aspas simples escapadas para o literal SQL
		String clienteSql = cliente != null ? cliente.replace("'", "''") : null;
		
		String sql =
				"CREATE TABLE HistoricoProdutos AS " +
					"SELECT " + 
						"	hpi.produto AS produto, "+ 
						"	SUM( CASE WHEN strftime('%Y-%m', DataInicio) = '"+mes1+"' THEN hpi.quantidade ELSE 0 END) AS mes1, "+ 
						"	SUM( CASE WHEN strftime('%Y-%m', DataInicio) = '"+mes2+"' THEN hpi.quantidade ELSE 0 END) AS mes2, "+ 
						"	SUM( CASE WHEN strftime('%Y-%m', DataInicio) = '"+mes3+"' THEN hpi.quantidade ELSE 0 END) AS mes3 "+ 
						"FROM HistoricoPedido hp "+ 
						"	INNER JOIN HistoricoPedidoItens hpi ON hp.numero = hpi.pedido "+ 
						"WHERE 	hp.cliente = '"+clienteSql+"' AND "+ 
						"	strftime('%Y-%m', DataInicio) IN ('"+mes1+"', '"+mes2+"', '"+mes3+"') "+ 
						"GROUP BY hpi.produto ";
		
		// The table is dropped and rebuilt on each call, so it holds only the history of the
		// client from the latest call. The drop and the create run in separate transactions.
		comecarTransacao("ArgosPedidos.db3");
		Repositorio.getDataBase("ArgosPedidos.db3").execSQL("DROP TABLE IF EXISTS HistoricoProdutos");
		finalizarTransacao("ArgosPedidos.db3");
		
		comecarTransacao("ArgosPedidos.db3");
		Repositorio.getDataBase("ArgosPedidos.db3").execSQL(sql);
		finalizarTransacao("ArgosPedidos.db3");

		
	}

	
	/**
	 * nomeUf names the database passed to getDataBase. The result is true when its Produto table
	 * has at least one row.
	 */
	public boolean existeProduto(String nomeUf) {
		boolean retorno = false;
		
		Cursor cursor = Repositorio.getDataBase(nomeUf).rawQuery(
				"SELECT codigo FROM Produto ", null);
		if (cursor != null) {
			if (cursor.moveToNext()) {
				if (cursor.getCount() > 0) {
					retorno = true;
				}
			}

			cursor.close();
		}
			
		return retorno;
	}

	
	/**
	 * Same check as existeProduto, run against PrecoProdutoBase.
	 */
	public boolean existePreco(String nomeUf) {
		boolean retorno = false;
		
		Cursor cursor = Repositorio.getDataBase(nomeUf).rawQuery("SELECT produto FROM PrecoProdutoBase ", null);
		if (cursor != null) {
			if (cursor.moveToNext()) {
				if (cursor.getCount() > 0) {
					retorno = true;
				}
			}

			cursor.close();
		}
		
		return retorno;
	}

	
	/**
	 * Only the emptiness test trims; the text itself is parsed as given. Blank or null gives null,
	 * and values are truncated to the operation scale.
	 */
	private static BigDecimal bigDecimal(String valor) {
		BigDecimal retorno = null;
		
		if (valor != null && valor.trim().length() > 0) {
			retorno = new BigDecimal(valor).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);
		}
		
		return retorno;
	}
}
