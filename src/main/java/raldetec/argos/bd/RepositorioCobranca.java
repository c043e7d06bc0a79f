/*
 * Reads charges (cobranças) from the Argos.db3 database and records payment receipts in the
 * RecebimentoCobranca table of ArgosPedidos.db3. Lists, per-id lookups and totals all go through
 * Cobranca_Calculada, with filter constants turned into a WHERE clause by condicaoListaCobrancas.
 * Parametros.Cliente_NomeExibicao picks whether the client name column is razaoSocial ('R') or
 * nomeFantasia. Receipts are inserted, edited and marked as sent by their idUnico. A receipt whose
 * DataEnvio is null is the pending set that listarRecebimentoNaoEnviado returns and
 * registrarEnvioRecebimento closes.
 */
package raldetec.argos.bd;

import android.content.ContentValues;
import android.database.Cursor;

import java.math.BigDecimal;
import java.util.GregorianCalendar;

import mob10.android.framework.bd.Repositorio;

import raldetec.argos.util.Parametros;
import raldetec.argos.util.Util;

public class RepositorioCobranca extends Repositorio {

	/**
	 * Filter codes read by condicaoListaCobrancas; any value other than 1 to 4 adds no date
	 * condition.
	 */
	public static final int NENHUM_FILTRO = 0;	// Lista completa
	public static final int APENAS_NAO_VENCIDOS = 1;
	public static final int APENAS_VENCIDOS = 2;
	public static final int VENCEM_ESTA_SEMANA = 3;
	public static final int VENCIDOS_NA_SEMANA = 4;

	/**
	 * Result columns are unnamed expressions, so only their position identifies them: indexes 0 to
	 * 17 match the Simples query, then 18 is the raw dataPagamento and 19 to 22 are the receipt's
	 * principal, interest, send date and idUnico. The LEFT JOIN keeps charges with no receipt
	 * (receipt columns null) and gives one row per receipt when a title has several.
	 */
	private static final String retornarCobrancaRazaoSocialPeloId = "SELECT \tcc.cliente, \tcc.razaoSocial, \tcc.titulo, \tcc.tipo, \tcc.pedido, \tstrftime(\"%d/%m/%Y\", cc.dataVencimento), \tstrftime(\"%d/%m/%Y\", cc.dataEmissao), \tcc.valorBruto, \tcc.valorPago, \tstrftime(\"%d/%m/%Y\", cc.dataPagamento), \tcc.jurosAcumulado, \tcc.TaxaJurosMensal,\tcc.juros,\tcc.MultaFixo, \tcc.MultaPercentual, \tcc.atraso, \tcc.valorFinal, \tcc.vendedor, \tcc.dataPagamento,  rc.RecebidoPrincipal,  rc.RecebidoJuros,  rc.DataEnvio,  rc.idUnico FROM Cobranca_Calculada cc " +
			"\tLEFT JOIN attached.RecebimentoCobranca rc ON cc.titulo = rc.NumTitulo " +
			"WHERE " +
			"\tcc._id = ? ";


	/**
	 * Same first 18 columns as the joined query, without receipt data, so it yields at most one
	 * row per id.
	 */
	private static final String retornarCobrancaRazaoSocialPeloIdSimples = 
			"SELECT " +
					"\tcc.cliente, " +
					"\tcc.razaoSocial, " +
					"\tcc.titulo, " +
					"\tcc.tipo, " +
					"\tcc.pedido, " +
					"\tstrftime(\"%d/%m/%Y\", cc.dataVencimento), " +
					"\tstrftime(\"%d/%m/%Y\", cc.dataEmissao), " +
					"\tcc.valorBruto, " +
					"\tcc.valorPago, " +
					"\tstrftime(\"%d/%m/%Y\", cc.dataPagamento), " +
					"\tcc.jurosAcumulado, " +
					"\tcc.TaxaJurosMensal," +
					"\tcc.juros," +
					"\tcc.MultaFixo, " +
					"\tcc.MultaPercentual, " +
					"\tcc.atraso, " +
					"\tcc.valorFinal, " +
					"\tcc.vendedor " +
			"FROM Cobranca_Calculada cc " +
			"WHERE " +
			"\tcc._id = ? ";


	/**
	 * Must keep the column order of retornarCobrancaRazaoSocialPeloId so index 1 holds the client
	 * name in both variants.
	 */
	private static final String retornarCobrancaNomeFantasiaPeloId = "SELECT \tcc.cliente, \tcc.nomeFantasia, \tcc.titulo, \tcc.tipo, \tcc.pedido, \tstrftime(\"%d/%m/%Y\", cc.dataVencimento), \tstrftime(\"%d/%m/%Y\", cc.dataEmissao), \tcc.valorBruto, \tcc.valorPago, \tstrftime(\"%d/%m/%Y\", cc.dataPagamento), \tcc.jurosAcumulado, \tcc.TaxaJurosMensal,\tcc.juros,\tcc.MultaFixo, \tcc.MultaPercentual, \tcc.atraso, \tcc.valorFinal, \tcc.vendedor, \tcc.dataPagamento,  rc.RecebidoPrincipal,  rc.RecebidoJuros,  rc.DataEnvio,  rc.idUnico FROM Cobranca_Calculada cc " +
			"\tLEFT JOIN attached.RecebimentoCobranca rc ON cc.titulo = rc.NumTitulo " +
			"WHERE " +
			"\tcc._id = ? ";

	private static final String retornarCobrancaNomeFantasiaPeloIdSimples = 
			"SELECT " +
					"\tcc.cliente, " +
					"\tcc.nomeFantasia, " +
					"\tcc.titulo, " +
					"\tcc.tipo, " +
					"\tcc.pedido, " +
					"\tstrftime(\"%d/%m/%Y\", cc.dataVencimento), " +
					"\tstrftime(\"%d/%m/%Y\", cc.dataEmissao), " +
					"\tcc.valorBruto, " +
					"\tcc.valorPago, " +
					"\tstrftime(\"%d/%m/%Y\", cc.dataPagamento), " +
					"\tcc.jurosAcumulado, " +
					"\tcc.TaxaJurosMensal," +
					"\tcc.juros," +
					"\tcc.MultaFixo, " +
					"\tcc.MultaPercentual, " +
					"\tcc.atraso, " +
					"\tcc.valorFinal, " +
					"\tcc.vendedor " +
						"FROM Cobranca_Calculada cc " +
						"WHERE " +
						"\tcc._id = ? ";

	/**
	 * The formatted dd/mm/yyyy DataVencimento would not sort by date, so the raw date is also
	 * selected as dataOrdenacao for the ORDER BY. _id keeps that exact name, the column Android's
	 * CursorAdapter looks for.
	 */
	private static final String listarCobrancasRazaoSocial = "SELECT " +
			"\tcc._id as _id, " +
			"\tcc.cliente AS CodigoCliente, " +
			"\tcc.razaoSocial AS NomeCliente, " +
			"\tstrftime(\"%d/%m/%Y\", cc.dataVencimento) AS DataVencimento, " +
			"\tcc.valorBruto AS ValorSemJuros, " +
			"\tcc.valorFinal AS ValorComJuros, " +
			"\tcc.atraso AS Atraso, " +
			"\tcc.dataVencimento AS dataOrdenacao, " +
			"\tcc.dataPagamento, " +
			" rc.RecebidoPrincipal, " +
			" rc.RecebidoJuros, " +
			" rc.DataEnvio " +
			"FROM Cobranca_Calculada cc " +
			"LEFT JOIN attached.RecebimentoCobranca rc ON cc.titulo = rc.NumTitulo ";
	private static final String listarCobrancasNomeFantasia = "SELECT " +
			"\tcc._id as _id, " +
			"\tcc.cliente AS CodigoCliente, " +
			"\tcc.nomeFantasia AS NomeCliente, " +
			"\tstrftime(\"%d/%m/%Y\", cc.dataVencimento) AS DataVencimento, " +
			"\tcc.valorBruto AS ValorSemJuros, " +
			"\tcc.valorFinal AS ValorComJuros, " +
			"\tcc.atraso AS Atraso, " +
			"\tcc.dataVencimento AS dataOrdenacao, " +
			"\tcc.dataPagamento, " +
			" rc.RecebidoPrincipal, " +
			" rc.RecebidoJuros, " +
			" rc.DataEnvio " +
			"FROM Cobranca_Calculada cc " +
			"LEFT JOIN attached.RecebimentoCobranca rc ON cc.titulo = rc.NumTitulo ";

	/**
	 * Selects single values, not SUM, so somarCobrancas can add them as BigDecimal.
	 */
	private static final String somarCobrancasSemJuros = "SELECT " +
			"\tvalorBruto " +
			"FROM Cobranca_Calculada ";

	private static final String somarCobrancasComJuros = "SELECT " +
			"\tvalorFinal " +
			"FROM Cobranca_Calculada ";

	/**
	 * One row per client with its largest atraso, including clients whose largest atraso is zero
	 * or negative.
	 */
	private static final String listarClientesAtraso = "SELECT " +
			"\tcliente, " +
			"MAX(atraso) " +
			"FROM Cobranca_Calculada " +
			"GROUP BY cliente";
	
	/**
	 * Reads the Cobranca table itself, not Cobranca_Calculada.
	 */
	private static final String retornarCodigoClientePeloIdCobranca = "SELECT " +
			"\tcliente " +
			"FROM Cobranca " +
			"WHERE" +
			"\t_id = ? ";

	private static RepositorioCobranca instanciaRepositorio;

	/**
	 * Created lazily on the first call; later calls return the same instance.
	 */
	public static RepositorioCobranca instance() {
		if (instanciaRepositorio == null) {
			instanciaRepositorio = new RepositorioCobranca();
		}

		return instanciaRepositorio;
	}

	public Cursor listarCobrancasVisao(int tipoFiltro, String cliente) {
		Cursor cursor;

		// The WHERE clause sits between the FROM/JOIN part and the ORDER BY; ties on due date are
		// broken by _id so the order is stable.
		if (Parametros.Cliente_NomeExibicao == 'R')
			cursor = getDataBase("Argos.db3").rawQuery(listarCobrancasRazaoSocial + condicaoListaCobrancas(tipoFiltro, cliente) + " ORDER BY dataOrdenacao ASC, _id ASC ", null);
		else
			cursor = getDataBase("Argos.db3").rawQuery(listarCobrancasNomeFantasia + condicaoListaCobrancas(tipoFiltro, cliente) + " ORDER BY dataOrdenacao ASC, _id ASC ", null);

		return cursor;
	}
	
	public BigDecimal somarCobrancas(int tipoFiltro, String cliente){
		
		// Each value is parsed from its text form, so no floating-point rounding enters the sum.
		// add keeps the larger scale, so the result has at least the scale set here; for example
		// "10.5", null and "2.25" give 12.75. An empty result returns the zero.
		BigDecimal soma = new BigDecimal("0.00");
		soma = soma.setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);
		String strValor;
		
		Cursor cursor;
		// When interest is built into the title total, valorFinal is summed; otherwise valorBruto.
		if (Parametros.Cobranca_EmbutirJurosTotalTitulo)
			cursor = getDataBase("Argos.db3").rawQuery(somarCobrancasComJuros + condicaoListaCobrancas(tipoFiltro, cliente), null);
		else
			cursor = getDataBase("Argos.db3").rawQuery(somarCobrancasSemJuros + condicaoListaCobrancas(tipoFiltro, cliente), null);

		if(cursor != null){
			while (cursor.moveToNext()){
				strValor = cursor.getString(0);
				// A null value counts as zero instead of failing in the BigDecimal constructor.
				if (strValor == null)
					strValor = "0.00";
				soma = soma.add(new BigDecimal(strValor));
			}
			cursor.close();
		}
		return soma;
		
	}

	/**
	 * Gerar uma cláusula WHERE para a Query SQL conforme tipo do filtro escolhido e cliente.
	 * @param tipoFiltro Tipo do filtro
	 * @param cliente ID do cliente
	 * @return Clausula WHERE
	 */
	private String condicaoListaCobrancas(int tipoFiltro, String cliente) {
		// Stays empty for NENHUM_FILTRO or an unknown code; every clause starts with a space
		// because callers append it straight after the FROM part.
		String condicao = "";
		
		if (tipoFiltro == APENAS_NAO_VENCIDOS)
			condicao = " WHERE atraso <= 0 ";
		else if (tipoFiltro == APENAS_VENCIDOS)
			condicao = " WHERE atraso > 0 ";
		else if (tipoFiltro == VENCEM_ESTA_SEMANA) {
			GregorianCalendar hojeCalendar = new GregorianCalendar();
			// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). On a Wednesday it is 4, so the
			// clause becomes atraso >= -3 AND atraso <= 3.
			int diaDaSemana = hojeCalendar.get(GregorianCalendar.DAY_OF_WEEK);
			
			condicao = " WHERE atraso >= " + (diaDaSemana - 7) + " AND atraso <= " + (diaDaSemana - 1) + " ";
		}
		else if (tipoFiltro == VENCIDOS_NA_SEMANA) {
			GregorianCalendar hojeCalendar = new GregorianCalendar();
			int diaDaSemana = hojeCalendar.get(GregorianCalendar.DAY_OF_WEEK);
			
			// On a Wednesday this keeps atraso 1 to 3; on a Sunday the bound is 0, so atraso > 0
			// AND atraso <= 0 matches no row.
			condicao = " WHERE atraso > 0 AND atraso <= " + (diaDaSemana - 1) + " ";
		}
		
		if (cliente != null) {
			// Aspas simples duplicadas para não quebrar o literal SQL
			String clienteSql = cliente.replace("'", "''");
			// Joins with AND when a filter clause already exists, otherwise opens the WHERE
			// itself.
			if (condicao.length() > 0) {
				condicao += " AND cliente = '" + clienteSql + "'";
			}
			else {
				condicao = " WHERE cliente = '" + clienteSql + "'";
			}
		}
		return condicao;
	}
	
	public Cursor retornarCobrancaPeloId(int idCobranca) {
		
		Cursor cursor;
		
		if (Parametros.Cliente_NomeExibicao == 'R')
			cursor = getDataBase("Argos.db3").rawQuery(retornarCobrancaRazaoSocialPeloId, new String[]{idCobranca + ""});
		else
			cursor = getDataBase("Argos.db3").rawQuery(retornarCobrancaNomeFantasiaPeloId, new String[]{idCobranca + ""});
		
		return cursor;
	}

	public Cursor retornarCobrancaPeloIdSimples(int idCobranca) {

		Cursor cursor;

		if (Parametros.Cliente_NomeExibicao == 'R')
			cursor = getDataBase("Argos.db3").rawQuery(retornarCobrancaRazaoSocialPeloIdSimples, new String[]{idCobranca + ""});
		else
			cursor = getDataBase("Argos.db3").rawQuery(retornarCobrancaNomeFantasiaPeloIdSimples, new String[]{idCobranca + ""});

		return cursor;
	}

	
	/**
	 * Returns null when no charge has that id or no cursor comes back.
	 */
	public String retornarCodigoClientePeloIdCobranca(int idCobranca) {
		Cursor cursor;
		String codigoCliente;
		
		cursor = getDataBase("Argos.db3").rawQuery(retornarCodigoClientePeloIdCobranca, new String[]{idCobranca + ""});
		
		if (cursor != null) {
			if(cursor.moveToFirst()) {
				codigoCliente = cursor.getString(0);
			}
			else {
				codigoCliente = null;
			}
			cursor.close();
		}
		else {
			codigoCliente = null;
		}
		
		return codigoCliente;
	}

	public Cursor retornarRecebimentoPeloTitulo(String numeroTitulo) {

		Cursor cursor;
		// Reads ArgosPedidos.db3 directly; receipts for a title come newest first by _id.
		cursor = getDataBase("ArgosPedidos.db3").rawQuery("SELECT idUnico, RecebidoPrincipal, RecebidoJuros, DataRecebimento, Tipo, DataCheque, DataEnvio, NumeroDeposito FROM RecebimentoCobranca WHERE NumTitulo = ? ORDER BY _id DESC ", new String[]{numeroTitulo});
		return cursor;
	}

	public Cursor retornarRecebimentoPeloIdUnico(String idUnico) {

		Cursor cursor;
		cursor = getDataBase("ArgosPedidos.db3").rawQuery("SELECT idUnico, RecebidoPrincipal, RecebidoJuros, DataRecebimento, Tipo, DataCheque, DataEnvio, NumeroDeposito FROM RecebimentoCobranca WHERE idUnico = ? ORDER BY _id DESC ", new String[]{idUnico});
		return cursor;
	}

	public Cursor retornarCobrancaPeloTitulo(String numeroTitulo) {

		Cursor cursor;
		// Client, charge type and due date (dd/MM/yyyy) of the charge that a receipt names.
		cursor = getDataBase("Argos.db3").rawQuery("SELECT cliente, tipo, strftime(\"%d/%m/%Y\", dataVencimento) FROM Cobranca_Calculada WHERE titulo = ? ", new String[]{numeroTitulo});
		return cursor;
	}

	public Cursor listarRecebimentoNaoEnviado() {

		Cursor cursor;
		// Pending receipts, oldest first. Index 6 here is NumTitulo, unlike the per-title queries
		// where it is DataEnvio.
		cursor = getDataBase("ArgosPedidos.db3").rawQuery("SELECT idUnico, RecebidoPrincipal, RecebidoJuros, DataRecebimento, Tipo, DataCheque, NumTitulo, NumeroDeposito  FROM RecebimentoCobranca WHERE DataEnvio IS NULL ORDER BY _id ", null);
		return cursor;
	}

	public void registrarEnvioRecebimento(String idUnico, String dataEnvio) {
		ContentValues cv = new ContentValues();
		cv.put("DataEnvio", dataEnvio);
		comecarTransacao("ArgosPedidos.db3");
		// The DataEnvio IS NULL condition means a receipt already marked keeps its first send
		// date; a repeated call updates no row.
		getDataBase("ArgosPedidos.db3").update("RecebimentoCobranca", cv, "DataEnvio IS NULL AND idUnico = ?", new String[]{idUnico});
		finalizarTransacao("ArgosPedidos.db3");
	}
	public void alterarRecebimento( String idUnico, String vlrPrincipal, String vlrJuros, String numTitulo, String dataEfetivacao, String tipo, String dataCheque, String numeroDeposito ){

		ContentValues cv = new ContentValues();
		cv.put("NumTitulo", numTitulo);
		cv.put("RecebidoPrincipal", vlrPrincipal);
		cv.put("RecebidoJuros", vlrJuros);
		cv.put("DataRecebimento", dataEfetivacao);
		cv.put("Tipo", tipo);
		cv.put("DataCheque", dataCheque);
		cv.put("NumeroDeposito", numeroDeposito);
		// Clearing DataEnvio puts an edited receipt back in the pending list so it is sent again.
		cv.putNull("DataEnvio");

		comecarTransacao("ArgosPedidos.db3");
		getDataBase("ArgosPedidos.db3").update("RecebimentoCobranca", cv, " idUnico = ?", new String[]{idUnico});
		finalizarTransacao("ArgosPedidos.db3");

	}


	public void inserirRecebimento(String idUnico, String vlrPrincipal, String vlrJuros, String numTitulo, String dataEfetivacao, String tipo, String dataCheque, String numeroDeposito) {
		ContentValues cv = new ContentValues();

		cv.put("idUnico", idUnico);

		cv.put("NumTitulo", numTitulo);
		cv.put("RecebidoPrincipal", vlrPrincipal);
		cv.put("RecebidoJuros", vlrJuros);
		cv.put("DataRecebimento", dataEfetivacao);
		cv.put("Tipo", tipo);
		cv.put("DataCheque", dataCheque);
		cv.put("NumeroDeposito", numeroDeposito);

		comecarTransacao("ArgosPedidos.db3");
		// DataEnvio is not supplied, so the new row takes that column's default.
		getDataBase("ArgosPedidos.db3").insert("RecebimentoCobranca", null, cv);
		finalizarTransacao("ArgosPedidos.db3");
	}


	public boolean existeCobrancaVencida( int tipoFiltro, String cliente) {
		Cursor cursor;
		boolean existe = false;

		// Only the row count matters. Both branches select from the same table with the same WHERE
		// clause, so they return the same number of rows. The answer depends on tipoFiltro and
		// cliente, not on the name.
		if (Parametros.Cobranca_EmbutirJurosTotalTitulo)
			cursor = getDataBase("Argos.db3").rawQuery(somarCobrancasComJuros + condicaoListaCobrancas(tipoFiltro, cliente), null);
		else
			cursor = getDataBase("Argos.db3").rawQuery(somarCobrancasSemJuros + condicaoListaCobrancas(tipoFiltro, cliente), null);

		if(cursor != null){
			if (cursor.getCount() > 0)
				existe = true;
			cursor.close();
		}
		return existe;

	}

	public Cursor listarClientesDevedores() {
		// The caller owns the returned cursor and must close it.
		Cursor	cursor = getDataBase("Argos.db3").rawQuery(listarClientesAtraso, null);
		return cursor;
	}
}
