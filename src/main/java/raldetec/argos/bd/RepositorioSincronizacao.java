/*
 * Keeps sync bookkeeping in two SQLite files, "Argos.db3" and "ArgosPedidos.db3", through the
 * static helpers inherited from Repositorio. Read methods return company, user, log and support
 * values. Maintenance methods move orders with segurado = '0' into the history tables, purge
 * orders with segurado = '1' and drop working tables, trim the order history to the newest 5000,
 * and rebuild derived tables from a second database attached under the alias "attached". Each
 * write statement runs between its own comecarTransacao and finalizarTransacao calls, not inside
 * one pair around a whole sequence.
 */
package raldetec.argos.bd;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Calendar;
import java.util.Date;

import mob10.android.framework.bd.Repositorio;
import mob10.android.framework.util.DataUtil;

public class RepositorioSincronizacao extends Repositorio {
	/**
	 * Created on the first call to instance() and returned by every later call.
	 */
	private static RepositorioSincronizacao instanciaRepositorio;
	
	public static RepositorioSincronizacao instance() {
		if (instanciaRepositorio == null) {
			instanciaRepositorio = new RepositorioSincronizacao();
		}
		return instanciaRepositorio;
	}
	
	public static final String TAB_Sincronizacao = "Sincronizacao";
	public static final String COL_Servidor = "servidor";
	public static final String COL_Modo = "modo";
	public static final String COL_Empresa = "empresa";
	public static final String COL_Usuario = "usuario";
	public static final String COL_DataSincronizacao = "ultimaAtualizacao";
	
	public static final String TAB_Log = "LogSincronizacao";
	public static final String COL_Log_id = "_id";
	public static final String COL_Log_NovaEmpresa = "novaEmpresa";
	public static final String COL_Log_Texto = "texto";
	public static final String COL_Log_Data = "data";
	
	public static final String TAB_Suporte = "Suporte";
	public static final String COL_Suporte_Chave = "chave";
	public static final String COL_Suporte_Valor = "valor";
	public static final String TAB_RoteiroPedidos = "RoteiroPedidos";
	public static final String TAB_Retornos = "Retornos";
	public static final String TAB_Localizacao = "Localizacao";

	/**
	 * Always reads from "Argos.db3", whatever base other methods use. It returns the requested
	 * columns of every Sincronizacao row, and the caller owns the cursor and must close it.
	 */
	public Cursor retornarSincronizacao(
			String...palavrasChaves) {
		SQLiteDatabase conexao = getDataBase("Argos.db3");
		Cursor cursor = conexao.query(TAB_Sincronizacao, palavrasChaves, null, null, null, null, null);
		return cursor;
	}
	
	/**
	 * Only the first returned row is read. The result is null when the table in nomeBanco has no
	 * rows.
	 */
	public String retornarEmpresa(String nomeBanco) {
		String resultado = null;
		SQLiteDatabase conexao = getDataBase(nomeBanco);
		Cursor cursor = conexao.query(TAB_Sincronizacao, new String[]{COL_Empresa}, null, null, null, null, null);
		if (cursor != null){
			if (cursor.moveToFirst()){
				resultado = cursor.getString(0);
			}
			cursor.close();
		}
		return resultado;
	}
	
	/**
	 * Works like retornarEmpresa but reads the usuario column, and returns null on an empty table.
	 */
	public String retornarUsuario(String nomeBanco) {
		String resultado = null;
		SQLiteDatabase conexao = getDataBase(nomeBanco);
		Cursor cursor = conexao.query(TAB_Sincronizacao, new String[]{COL_Usuario}, null, null, null, null, null);
		if (cursor != null){
			if (cursor.moveToFirst()){
				resultado = cursor.getString(0);
			}
			cursor.close();
		}
		return resultado;
	}

	/**
	 * PedidoImagem, PedidoInventario and PedidoItens are cleared before Pedido because their
	 * filter subquery reads Pedido. Deleting Pedido first would empty that subquery and leave the
	 * child rows behind.
	 */
	public void excluirDadosParaEnvio(String nomeBase) {
		Repositorio.comecarTransacao(nomeBase);
		Repositorio.getDataBase(nomeBase).execSQL(
				"DELETE FROM PedidoImagem WHERE Pedido IN (SELECT numero FROM Pedido WHERE segurado = '1')");
		Repositorio.finalizarTransacao(nomeBase);
		
		Repositorio.comecarTransacao(nomeBase);
		Repositorio.getDataBase(nomeBase).execSQL(
				"DELETE FROM PedidoInventario WHERE Pedido IN (SELECT numero FROM Pedido WHERE segurado = '1')");
		Repositorio.finalizarTransacao(nomeBase);
		
		Repositorio.comecarTransacao(nomeBase);
		Repositorio.getDataBase(nomeBase).execSQL(
				"DELETE FROM PedidoItens WHERE Pedido IN (SELECT numero FROM Pedido WHERE segurado = '1')");
		Repositorio.finalizarTransacao(nomeBase);
		
		Repositorio.comecarTransacao(nomeBase);
		Repositorio.getDataBase(nomeBase).execSQL(
				"DELETE FROM Pedido WHERE segurado = '1'");
		Repositorio.finalizarTransacao(nomeBase);
		
		// IF EXISTS makes each of these drops a no-op when the object is absent, so the method can
		// run on a base that never had them.
		Repositorio.comecarTransacao(nomeBase);
		Repositorio.getDataBase(nomeBase).execSQL(
				"DROP VIEW IF EXISTS PedidoTudo");
		Repositorio.finalizarTransacao(nomeBase);
		
		Repositorio.comecarTransacao(nomeBase);
		Repositorio.getDataBase(nomeBase).execSQL(
				"DROP TABLE IF EXISTS HistoricoPedidoItens");
		Repositorio.finalizarTransacao(nomeBase);
		
		Repositorio.comecarTransacao(nomeBase);
		Repositorio.getDataBase(nomeBase).execSQL(
				"DROP TABLE IF EXISTS HistoricoPedido");
		Repositorio.finalizarTransacao(nomeBase);
		
		Repositorio.comecarTransacao(nomeBase);
		Repositorio.getDataBase(nomeBase).execSQL(
				"DROP TABLE IF EXISTS LogSincronizacao");
		Repositorio.finalizarTransacao(nomeBase);
		
		Repositorio.comecarTransacao(nomeBase);
		Repositorio.getDataBase(nomeBase).execSQL(
				"DROP TABLE IF EXISTS PrecoUltimoPedido");
		Repositorio.finalizarTransacao(nomeBase);
		
		Repositorio.comecarTransacao(nomeBase);
		Repositorio.getDataBase(nomeBase).execSQL(
				"DROP TABLE IF EXISTS Retornos");
		Repositorio.finalizarTransacao(nomeBase);
		
		Repositorio.comecarTransacao(nomeBase);
		Repositorio.getDataBase(nomeBase).execSQL(
				"DROP TABLE IF EXISTS RoteiroPedidos");
		Repositorio.finalizarTransacao(nomeBase);
	}
	
	
	/**
	 * Pedido rows are copied with their _id. The item copy selects through a subquery on Pedido,
	 * so it has to run while the segurado = '0' orders still exist. moverPedidosEnviadosHistorico
	 * relies on this by deleting them only afterwards.
	 */
	public void copiarPedidosParaHistorico(String nomeBase) {
		Repositorio.comecarTransacao(nomeBase);
		Repositorio.getDataBase(nomeBase).execSQL(
				"INSERT INTO HistoricoPedido (_id, numero, dataInicio, dataFim, cliente, vendedor, tipoPedido, " +
				"prazo, formaPagamento, observacao, tabelaPreco, descontoComercial, valorTotal, tipoEntrega, dataSaida, " +
				"latitude, longitude, justificativa, segurado, enderecoGps, agendado, peso, UUID, observacaoLogistica )" +
						"SELECT _id, numero, dataInicio, dataFim, cliente, vendedor, tipoPedido, " +
						"prazo, formaPagamento, observacao, tabelaPreco, descontoComercial, valorTotal, tipoEntrega, dataSaida, " +
						"latitude, longitude, justificativa, segurado, enderecoGps, agendado, peso, UUID, observacaoLogistica " +
						" FROM Pedido WHERE segurado = '0'");
		Repositorio.finalizarTransacao(nomeBase);
		
		Repositorio.comecarTransacao(nomeBase);
		Repositorio.getDataBase(nomeBase).execSQL(
				"INSERT INTO HistoricoPedidoItens ( pedido, produto, apresentacao, quantidade, preco, precoTabela, " +
				"desconto, descontoAdicional, precoReferencia, tabelaPreco, peso, UUID, campanha )" +
						"SELECT  pedido, produto, apresentacao, quantidade, preco, precoTabela, " +
						"desconto, descontoAdicional, precoReferencia, tabelaPreco, peso, UUID, campanha " +
						" FROM PedidoItens WHERE Pedido IN (SELECT numero FROM Pedido WHERE segurado = '0')");
		Repositorio.finalizarTransacao(nomeBase);
	}
	
	public void moverPedidosEnviadosHistorico() {
		// The copy must come before the deletes below. Otherwise the history would receive nothing
		// and the item subquery would match no orders.
		copiarPedidosParaHistorico("ArgosPedidos.db3");
		
		Repositorio.comecarTransacao("ArgosPedidos.db3");
		Repositorio.getDataBase("ArgosPedidos.db3").execSQL(
				"DELETE FROM PedidoImagem WHERE Pedido IN (SELECT numero FROM Pedido WHERE segurado = '0')");
		Repositorio.finalizarTransacao("ArgosPedidos.db3");
		
		Repositorio.comecarTransacao("ArgosPedidos.db3");
		Repositorio.getDataBase("ArgosPedidos.db3").execSQL(
				"DELETE FROM PedidoInventario WHERE Pedido IN (SELECT numero FROM Pedido WHERE segurado = '0')");
		Repositorio.finalizarTransacao("ArgosPedidos.db3");
		
		Repositorio.comecarTransacao("ArgosPedidos.db3");
		Repositorio.getDataBase("ArgosPedidos.db3").execSQL(
				"DELETE FROM PedidoItens WHERE Pedido IN (SELECT numero FROM Pedido WHERE segurado = '0')");
		Repositorio.finalizarTransacao("ArgosPedidos.db3");
		
		Repositorio.comecarTransacao("ArgosPedidos.db3");
		Repositorio.getDataBase("ArgosPedidos.db3").execSQL(
				"DELETE FROM Pedido WHERE segurado = '0'");
		Repositorio.finalizarTransacao("ArgosPedidos.db3");
		
		// Draft rows are removed for every number in HistoricoPedido, not only for the orders
		// moved by this call.
		Repositorio.comecarTransacao("ArgosPedidos.db3");
		Repositorio.getDataBase("ArgosPedidos.db3").execSQL(
				"DELETE FROM RascunhoPedidoImagem WHERE Pedido IN (SELECT numero FROM HistoricoPedido)");
		Repositorio.finalizarTransacao("ArgosPedidos.db3");
		
		Repositorio.comecarTransacao("ArgosPedidos.db3");
		Repositorio.getDataBase("ArgosPedidos.db3").execSQL(
				"DELETE FROM RascunhoPedidoInventario WHERE Pedido IN (SELECT numero FROM HistoricoPedido)");
		Repositorio.finalizarTransacao("ArgosPedidos.db3");
		
		Repositorio.comecarTransacao("ArgosPedidos.db3");
		Repositorio.getDataBase("ArgosPedidos.db3").execSQL(
				"DELETE FROM RascunhoPedidoItens WHERE Pedido IN (SELECT numero FROM HistoricoPedido)");
		Repositorio.finalizarTransacao("ArgosPedidos.db3");
		
		Repositorio.comecarTransacao("ArgosPedidos.db3");
		Repositorio.getDataBase("ArgosPedidos.db3").execSQL(
				"DELETE FROM RascunhoPedido WHERE numero IN (SELECT numero FROM HistoricoPedido)");
		Repositorio.finalizarTransacao("ArgosPedidos.db3");
		
		// Clears the whole sync log once the move is done.
		excluirLog();
	}
	
	public void excluirUltimosPedidos() {
		// The result is 0 when 5000 or fewer rows exist, so nothing is trimmed. Example: ids
		// 1..5003 give id 3, and deleting _id <= 3 keeps ids 4..5003, which are the newest 5000.
		int id_ultimoPedido = consultarIdPedidoAntigo(5000);
		if (id_ultimoPedido > 0) {
			Repositorio.comecarTransacao("ArgosPedidos.db3");
			Repositorio.getDataBase("ArgosPedidos.db3").execSQL(
					"DELETE FROM Pedido WHERE _id <= " + id_ultimoPedido);
			Repositorio.finalizarTransacao("ArgosPedidos.db3");
			
			Repositorio.comecarTransacao("ArgosPedidos.db3");
			Repositorio.getDataBase("ArgosPedidos.db3").execSQL(
					"DELETE FROM HistoricoPedido WHERE _id <= " + id_ultimoPedido);
			Repositorio.finalizarTransacao("ArgosPedidos.db3");
			
			// Once Pedido and HistoricoPedido are trimmed, child rows whose order number no longer
			// has a parent row are removed.
			Repositorio.comecarTransacao("ArgosPedidos.db3");
			Repositorio.getDataBase("ArgosPedidos.db3").execSQL(
					"DELETE FROM PedidoImagem WHERE pedido NOT IN (SELECT numero FROM Pedido)");
			Repositorio.finalizarTransacao("ArgosPedidos.db3");
			
			Repositorio.comecarTransacao("ArgosPedidos.db3");
			Repositorio.getDataBase("ArgosPedidos.db3").execSQL(
					"DELETE FROM PedidoInventario WHERE pedido NOT IN (SELECT numero FROM Pedido)");
			Repositorio.finalizarTransacao("ArgosPedidos.db3");
			
			Repositorio.comecarTransacao("ArgosPedidos.db3");
			Repositorio.getDataBase("ArgosPedidos.db3").execSQL(
					"DELETE FROM PedidoItens WHERE pedido NOT IN (SELECT numero FROM Pedido)");
			Repositorio.finalizarTransacao("ArgosPedidos.db3");
			
			Repositorio.comecarTransacao("ArgosPedidos.db3");
			Repositorio.getDataBase("ArgosPedidos.db3").execSQL(
					"DELETE FROM HistoricoPedidoItens WHERE pedido NOT IN (SELECT numero FROM HistoricoPedido)");
			Repositorio.finalizarTransacao("ArgosPedidos.db3");
		}
	}
	
	/**
	 * Cursor positions are zero-based, so moveToPosition(maximoPedidos) lands on the
	 * (maximoPedidos+1)-th newest _id. The strict < check guarantees that row exists. The whole id
	 * list of PedidoTudo is loaded to reach it.
	 */
	public int consultarIdPedidoAntigo(int maximoPedidos) {
		int retorno = 0;
		SQLiteDatabase conexao= getDataBase("ArgosPedidos.db3");
		Cursor cursor= conexao.rawQuery("SELECT _id FROM PedidoTudo ORDER BY _id DESC", null);
		if (cursor != null) {
			if (maximoPedidos < cursor.getCount()) {
				if (cursor.moveToPosition(maximoPedidos)) {
					retorno = cursor.getInt(0);
				}
			}
			cursor.close();
		}
		return retorno;
	}
	
	/**
	 * Runs a full select on Vendedor in one base and on Pedido in the other, then closes both
	 * without reading. A missing table or an unreadable file surfaces as the SQLiteException
	 * thrown by rawQuery.
	 */
	public void testarBases() {
		SQLiteDatabase conexao;
		Cursor cursor;
		
		conexao= getDataBase("Argos.db3");
		cursor= conexao.rawQuery("SELECT * FROM Vendedor", null);
		if (cursor != null) cursor.close();
		
		conexao= getDataBase("ArgosPedidos.db3");
		cursor= conexao.rawQuery("SELECT * FROM Pedido", null);
		if (cursor != null) cursor.close();
	}
	
	/**
	 * Returns the new row id from SQLiteDatabase.insert, which is -1 when the insert fails. The
	 * timestamp is the current local time as "yyyy-MM-dd HH:mm:ss".
	 */
	public long inserirLog(String texto,
			int novaEmpresa) {
		long retorno = 0;
		
		ContentValues valores = new ContentValues();
		valores.put(COL_Log_NovaEmpresa, novaEmpresa);
		valores.put(COL_Log_Texto, texto);
		valores.put(COL_Log_Data, DataUtil.formataData(
				new Date(), "yyyy-MM-dd HH:mm:ss"));
		
		Repositorio.comecarTransacao("ArgosPedidos.db3");
		retorno = Repositorio.getDataBase("ArgosPedidos.db3").insert(TAB_Log, null, valores);
		Repositorio.finalizarTransacao("ArgosPedidos.db3");
		
		return retorno;
	}
	
	public void excluirLog() {
		Repositorio.comecarTransacao("ArgosPedidos.db3");
		Repositorio.getDataBase("ArgosPedidos.db3").delete(TAB_Log, null, null);
		Repositorio.finalizarTransacao("ArgosPedidos.db3");
	}
	
	/**
	 * Rows are ordered by _id, so entries appear in insertion order. Each entry begins with a
	 * newline, so a non-empty result starts with "\n" and an empty log gives "". A novaEmpresa of
	 * 0 prints "S" and any other value prints "N". Example: (1, d, t) becomes "\nN (d): t".
	 */
	public String retornarLogFormatado() {
		String retorno = "";
		
		SQLiteDatabase conexao = getDataBase("ArgosPedidos.db3");
		Cursor cursor = conexao.query(TAB_Log, new String[]{COL_Log_NovaEmpresa, COL_Log_Data, COL_Log_Texto}, 
				null, null, null, null, COL_Log_id);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				if (cursor.getInt(0) == 0) {
					retorno += "\nS (";
				} else {
					retorno += "\nN (";
				}
				retorno += cursor.getString(1) + "): ";
				retorno += cursor.getString(2);
			}
			cursor.close();
		}
		
		return retorno;
	}
	
	public void escreverParametrosSuporte(
			String versaoAndroid,
			String modeloDevice,
			String marcaDevice,
			String versaoArgos,
			String tipoConexao,
			String imei,
			String numeroSerialSim,
			String email,
			String versaoArgosMarket,
			boolean fazerBackup
			) {
		// The table is emptied first, so every key below can be written in insert mode without
		// creating duplicates.
		Repositorio.comecarTransacao("ArgosPedidos.db3");
		Repositorio.getDataBase("ArgosPedidos.db3").delete(TAB_Suporte, null, null);
		Repositorio.finalizarTransacao("ArgosPedidos.db3");

		escreverParametroSuporte("VERSAO_ANDROID", versaoAndroid, true);
		escreverParametroSuporte("MODELO_DEVICE", modeloDevice, true);
		escreverParametroSuporte("MARCA_DEVICE", marcaDevice, true);
		escreverParametroSuporte("VERSAO_ARGOS", versaoArgos, true);
		escreverParametroSuporte("VERSAO_ARGOS_MARKET", versaoArgosMarket, true);
		escreverParametroSuporte("TIPO_CONEXAO", tipoConexao, true);
		escreverParametroSuporte("IMEI", imei, true);
		escreverParametroSuporte("NUMERO_SERIAL_SIM", numeroSerialSim, true);
		escreverParametroSuporte("EMAIL", email, true);
		// The boolean is stored as the text "1" or "0".
		escreverParametroSuporte("BACKUP", fazerBackup? "1" : "0", true);
	}
	
	/**
	 * Behaves as an upsert keyed on chave: it inserts when no value is found and updates
	 * otherwise. A stored row whose valor is NULL also reads as null here, which leads to an
	 * insert.
	 */
	public void escreverVersaoArgosMarket(String versaoArgosMarket) {
		if (retornarVersaoArgosMarket() == null) {
			escreverParametroSuporte("VERSAO_ARGOS_MARKET", versaoArgosMarket, true);
		} else {
			escreverParametroSuporte("VERSAO_ARGOS_MARKET", versaoArgosMarket, false);
		}
	}
	
	/**
	 * When escreverNovo is true, a new row is always inserted. When it is false, every row with
	 * that chave is updated, and nothing changes if no such row exists.
	 */
	private void escreverParametroSuporte(
			String chave,
			String valor,
			boolean escreverNovo) {
		ContentValues valores = new ContentValues();
		valores.put(COL_Suporte_Chave, chave);
		valores.put(COL_Suporte_Valor, valor);
		
		if (escreverNovo) {
			Repositorio.comecarTransacao("ArgosPedidos.db3");
			Repositorio.getDataBase("ArgosPedidos.db3").insert(TAB_Suporte, null, valores);
			Repositorio.finalizarTransacao("ArgosPedidos.db3");
		} else {
			Repositorio.comecarTransacao("ArgosPedidos.db3");
			Repositorio.getDataBase("ArgosPedidos.db3").update(TAB_Suporte, valores, COL_Suporte_Chave + "= ?", new String[] {chave});
			Repositorio.finalizarTransacao("ArgosPedidos.db3");
		}
	}

	/**
	 * Returns the first matching value, or null when the key has no row.
	 */
	public String retornarVersaoArgosMarket() {
		String versaoArgosMarket = null;
		SQLiteDatabase conexao= getDataBase("ArgosPedidos.db3");
		Cursor cursor= conexao.query(TAB_Suporte, new String[]{COL_Suporte_Valor}, COL_Suporte_Chave + "= ?", new String[] {"VERSAO_ARGOS_MARKET"}, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				versaoArgosMarket = cursor.getString(0);
			}
			cursor.close();
		}
		return versaoArgosMarket;
	}
	
	/**
	 * The value is the current date with the time fixed at midnight, e.g. "yyyy-MM-dd 00:00:00".
	 * AgendaPedidos rows match only when their Data text equals it exactly.
	 */
	public void criarTabelaAgenda(String nomeBase) {
		String data = DataUtil.formataData(
				Calendar.getInstance().getTime(), "yyyy-MM-dd 00:00:00");
		try {
			// Argos.db3 is attached to nomeBase, and the SQL below reads it through the alias
			// "attached".
			Repositorio.attach(nomeBase, "Argos.db3", 
					"/data/data/raldetec.argos/databases/");
			
			Repositorio.comecarTransacao(nomeBase);
			Repositorio.getDataBase(nomeBase).execSQL("DROP TABLE IF EXISTS AgendaDiaria");
			Repositorio.finalizarTransacao(nomeBase);
			
			// AgendaDiaria is rebuilt as a fresh snapshot each call; it is dropped above, then
			// recreated from the attached AgendaPedidos.
			String comandoCriar = "CREATE TABLE AgendaDiaria AS " +
					"SELECT * FROM attached.AgendaPedidos WHERE \tData" +
					" = '" + data + "'";
			Repositorio.comecarTransacao(nomeBase);
			Repositorio.getDataBase(nomeBase).execSQL(comandoCriar);
			Repositorio.finalizarTransacao(nomeBase);
		} catch (Throwable t) {
			try {
				Repositorio.finalizarTransacao(nomeBase);
			} catch (Throwable erroFinalizacao) {
				Repositorio.detach(nomeBase);
				throw erroFinalizacao;
			}
		}
		Repositorio.detach(nomeBase);
	}
	
	public void transferirStatusPedidos(String nomeBase) {
		try {
			// Attaches nomeBase to ArgosPedidos.db3, so RetornoPedidos and Cliente are read as
			// attached tables.
			Repositorio.attach("ArgosPedidos.db3", 
					nomeBase, 
					"/data/data/raldetec.argos/databases/");
			
			Repositorio.comecarTransacao("ArgosPedidos.db3");
			
			// Se o DELETE falhar (tabela ainda inexistente), a tabela é criada a partir da consulta
			String comando = "CREATE TABLE " + TAB_Retornos + " AS ";
			try {
				// A return with no dataPedido replaces earlier rows by order number alone.
				// Otherwise the match is on the pair order number and dataPedido, joined as
				// "pedido_dataPedido".
				Repositorio.getDataBase("ArgosPedidos.db3").execSQL("DELETE FROM " + 
			TAB_Retornos + " where (dataPedido IS NULL AND pedido IN (select pedido from attached.RetornoPedidos)) OR (dataPedido IS NOT NULL AND pedido || '_' || dataPedido IN (select pedido || '_' || dataPedido from attached.RetornoPedidos)) ");
				comando = "INSERT INTO " + TAB_Retornos + " (pedido, data, statusPedido, valorTotal, valorAtendido, " +
						"observacaoRetorno, codigoCliente, cnpjCliente," +
						"razaoSocialCliente, nomeFantasiaCliente, dataPedido, pedidoERP, cortes) ";
			} catch (Throwable t) { }
			// The LEFT JOIN keeps returns that have no history row, and their valorTotal comes out
			// NULL. The INNER JOIN drops returns whose codigoCliente has no Cliente row.
			String sql = comando
			+ "SELECT rp.pedido AS pedido, rp.data AS data, rp.statusPedido AS statusPedido, " +
			"\thp.valorTotal AS valorTotal, rp.valorAtendido AS valorAtendido, " + 
			"\trp.observacaoRetorno AS observacaoRetorno, rp.codigoCliente AS codigoCliente, " +
			"\tc.cnpj AS cnpjCliente, c.razaoSocial AS razaoSocialCliente, " +
			"\tc.nomeFantasia AS nomeFantasiaCliente, rp.dataPedido, rp.pedidoERP, rp.cortes" + " FROM attached.RetornoPedidos rp " +  
			"\tLEFT JOIN HistoricoPedido hp ON rp.pedido = hp.numero" +
			" \tINNER JOIN attached.Cliente c ON rp.codigoCliente = c.codigo";
			Repositorio.getDataBase("ArgosPedidos.db3").execSQL(sql);
			Repositorio.finalizarTransacao("ArgosPedidos.db3");
			Repositorio.detach("ArgosPedidos.db3");
			
			// Keeps roughly the newest 500 returns by data. Example: with 600 rows, position 500
			// holds the 501st newest date D, and only rows strictly older than D are deleted. Rows
			// sharing D survive, so slightly more than 500 may remain.
			Repositorio.comecarTransacao("ArgosPedidos.db3");
			Cursor cursor = Repositorio.getDataBase("ArgosPedidos.db3").rawQuery(
					"SELECT data FROM " + TAB_Retornos + " ORDER BY data DESC", null);
			if (cursor != null) {
				if (cursor.getCount() > 500) {
					if (cursor.moveToPosition(500)) {
						String data = cursor.getString(0);
						Repositorio.getDataBase("ArgosPedidos.db3").execSQL
						("DELETE FROM " + TAB_Retornos + " WHERE data < datetime(?)", new String[]{data});
					}
				}
				cursor.close();
			}
			
			Repositorio.finalizarTransacao("ArgosPedidos.db3");
		} catch (Throwable t) {
			try {
				Repositorio.finalizarTransacao("ArgosPedidos.db3");
			} catch (Throwable erroFinalizacao) {
				Repositorio.detach("ArgosPedidos.db3");
				throw erroFinalizacao;
			}
		}
		Repositorio.detach("ArgosPedidos.db3");
	}
}
