package raldetec.argos.bd;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

import mob10.android.framework.bd.Repositorio;
import mob10.android.framework.util.DataUtil;

import raldetec.argos.util.Constantes;

/**
 * Order queries on ArgosPedidos.db3. Pedido holds orders waiting to be sent, HistoricoPedido holds
 * sent ones, and PedidoTudo is read when both are needed.
 */
public class RepositorioPedido extends Repositorio {
	public static String TAB_Pedido = "Pedido";
	
	public static String COL_id = "_id";
	public static String COL_UUID = "UUID";
	public static String COL_numero = "numero";
	public static String COL_dataInicio = "dataInicio";
	public static String COL_dataFim = "dataFim";
	public static String COL_cliente = "cliente";
	public static String COL_vendedor = "vendedor";
	public static String COL_tipoPedido = "tipoPedido";
	public static String COL_prazo = "prazo";
	public static String COL_formaPagamento = "formaPagamento";
	public static String COL_tipoEntrega = "tipoEntrega";
	public static String COL_tabelaPreco = "tabelaPreco";
	public static String COL_valorTotal = "valorTotal";
	public static String COL_observacao = "observacao";
	public static String COL_descontoComercial = "descontoComercial";
	public static String COL_dataSaida = "dataSaida";
	public static String COL_latitude = "latitude";
	public static String COL_longitude = "longitude";
	public static String COL_justificativa = "justificativa";
	public static String COL_agendado = "agendado";
	
	public static String COL_segurado = "segurado";
	public static String COL_observacaoLogistica = "observacaoLogistica";
	public static String COL_peso = "peso";
	
	public static String TAB_HistoricoPedido = "HistoricoPedido";
	
	public static String TAB_PedidoTudo = "PedidoTudo";
	
	// Singleton do repositorio
	private static RepositorioPedido instanciaRepositorio;
	/**
	 * Created on first call; every caller shares this one instance.
	 */
	public static RepositorioPedido instance() {
		if (instanciaRepositorio == null) {
			instanciaRepositorio = new RepositorioPedido();
		}
		return instanciaRepositorio;
	}	
	
	/**
	 * Retorna  true se o Pedido informado ESTIVER na tabela de pedidos a enviar
	 * @param numero
	 * @return boolean
	 */
	public boolean pedidoNaoEnviado(String numero) {
		SQLiteDatabase db = getDataBase("ArgosPedidos.db3");
		// Only existence matters: true when at least one queued row has this number.
		Cursor cursor = db.query(TAB_Pedido, new String[]{COL_id}, COL_numero + " = ?", new String[] { numero }, null, null, null);
		boolean retorno = false;
		if (cursor != null) {
			retorno = cursor.moveToFirst();
			cursor.close();
		}
		return retorno;
	}
	
	/**
	 * Retorna  true se o Pedido informado ESTIVER no histórico
	 * @param numero
	 * @return boolean
	 */
	public boolean pedidoEnviado(String numero) {
		SQLiteDatabase db = getDataBase("ArgosPedidos.db3");
		Cursor cursor = db.query(TAB_HistoricoPedido, new String[]{COL_id}, COL_numero + " = ?", new String[] { numero }, null, null, null);
		boolean retorno = false;
		if (cursor != null) {
			retorno = cursor.moveToFirst();
			cursor.close();
		}
		return retorno;
	}

	
	/**
	 * Retorna o _id do pedido informado
	 * @param numero
	 * @return
	 */
	public int retornaIdPedido(String numero) {
		SQLiteDatabase db = getDataBase("ArgosPedidos.db3");
		Cursor cursor = db.query(TAB_Pedido, new String[]{COL_id}, COL_numero + " = ?", new String[] { numero }, null, null, null);
		// 0 means no queued order has this number.
		int retorno = 0;
		if (cursor != null) {
			if ( cursor.moveToFirst() ) {
				retorno = cursor.getInt(0);
			}
			cursor.close();
		}
		return retorno;
	}
	
	/**
	 * Retorna o ultimo Id de Pedido. ATENÇÃO ESSA QUERY RETORNA TODOS OS PEDIDOS JA GRAVADOS
	 * @return
	 */
	public int retornaMaiorIdPedidos() {
		SQLiteDatabase db = getDataBase("ArgosPedidos.db3");
		// On an empty table MAX yields one row holding NULL, not zero rows, so moveToFirst still
		// succeeds.
		Cursor cursor = db.query(TAB_PedidoTudo, new String[]{"MAX(" + COL_id + ")" }, null, null, null, null, null);
		int retorno = 0;
		if (cursor != null) {
			if ( cursor.moveToFirst() ) {
				retorno = cursor.getInt(0);
			}
			cursor.close();
		}
		return retorno;
	}
	

	/**
	 * Retorna todos os pedidos de um cliente específico. ATENÇÃO ESSA QUERY RETORNA TODOS OS PEDIDOS JA GRAVADOS
	 * @param cliente
	 * @return
	 */
	public Cursor consultarTodosPedidosCliente(String cliente) {
		SQLiteDatabase db = getDataBase("ArgosPedidos.db3");
		// Newest first by dataFim; the caller owns and must close the cursor.
		return db.query(TAB_PedidoTudo, new String[]{COL_id, COL_cliente, COL_valorTotal, COL_dataInicio, COL_tipoPedido, COL_prazo, COL_formaPagamento, COL_numero}, COL_cliente + " = ?", new String[] { String.valueOf(cliente) }, null, null, COL_dataFim + " DESC");
	}
	
	
	/** 
	 * Retorna o próximo número a ser cadastrado como PrefixoVendedor + Numero Sequencial Atual + Proximo..
	 * @return
	 */
	public String consultarProximoNumeroPedido(String prefixoParam) {
		// A null or empty prefix falls back to the seller code, which is also stored in
		// Constantes.codigoVendedor as a side effect.
		if (prefixoParam == null || prefixoParam.length() == 0) {
			Constantes.codigoVendedor = RepositorioVendedor.instance().consultarCodigoVendedor();
			prefixoParam = Constantes.codigoVendedor;
		}
		// Order numbers are read as a 4-character prefix plus a 4-digit sequence; anything shorter
		// than 8 characters counts as no previous order.
		String ultimoPedido = consultarUltimoPedido();
		if (ultimoPedido != null && ultimoPedido.length() >= 8) {
			// The last order's prefix is used only when the seller code lookup also gave null.
			String prefixo = prefixoParam == null ? ultimoPedido.substring(0, 4) : prefixoParam;
			// Characters 4 to 8 must be digits, else NumberFormatException. Example: last
			// "AB120057" with prefix "AB12" gives "AB120058".
			int numero = Integer.parseInt(ultimoPedido.substring(4, 8)) + 1;
			// Ao passar de 9999, busca um número livre na sequência
			String sequencial = "" + (numero > 9999 ? consultarNumeroPedidoEstourado() : numero);
			// Pads to 4 digits, so 58 becomes "0058".
			while (sequencial.length() < 4) {
				sequencial = "0" + sequencial;
			}
			return prefixo + sequencial;
		} else {
			// No usable previous order, so the sequence starts at 0001.
			return prefixoParam + "0001";
		}
	}

	private String consultarUltimoPedido() {
		SQLiteDatabase db = getDataBase("ArgosPedidos.db3");
		// Highest numero over every prefix, queued and sent alike, not just the current prefix.
		Cursor cursor = db.rawQuery("SELECT _id, numero FROM PedidoTudo ORDER BY numero DESC", null);
		String retorno = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				retorno = cursor.getString(1);
			}
			cursor.close();
		}
		return retorno;
	}
	
	/** 
	 * Esse método é chamado somente se o numero do pedido estourar: PrefixoVendedor + 9999.
	 * @return
	 */
	private int consultarNumeroPedidoEstourado() {
		SQLiteDatabase db = getDataBase("ArgosPedidos.db3");
		// Ascending numero sorts by prefix first, so the sequence restarts at each new prefix.
		Cursor cursor = db.rawQuery("SELECT numero FROM PedidoTudo ORDER BY numero", null);
		int contador = 0;
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String numero = cursor.getString(0);
				// Same layout assumption; a numero shorter than 8 characters throws
				// StringIndexOutOfBoundsException.
				int numeroAtual = Integer.parseInt(numero.substring(4, 8));
				contador++;
				// contador is the next expected sequence. A small gap, or a smaller value from the
				// next prefix starting over, resyncs it to the current number. Only a jump of more
				// than 1000 stops the scan. Example: 0001, 0002, 0003, 1500 gives contador 4 at
				// 1500; 4 + 1000 < 1500, so 4 is returned.
				if (contador != numeroAtual) {
					if (contador + 1000 < numeroAtual) {
						// Lacuna grande na sequência: o contador é um número livre
						break;
					} else {
						contador = numeroAtual;
					}
				}
			}
			cursor.close();
		}
		// With no large gap this is the last sequence read; an empty table gives 0.
		return contador;
	}

	/**	
	 * Retorna todos os pedidos a serem envidos de um determinado vendedor
	 * @param vendedor
	 * @return
	 */
	public Cursor consultarPedidos2(String vendedor) {
		SQLiteDatabase db = getDataBase("ArgosPedidos.db3");
		// Same filter as consultarPedidos, but without joined names or item count.
		return db.query(TAB_Pedido, new String[]{COL_id, COL_cliente, COL_valorTotal, COL_dataInicio, COL_tipoPedido, COL_prazo, COL_formaPagamento, COL_numero, COL_segurado}, COL_vendedor + " = ?", new String[] { String.valueOf(vendedor) }, null, null, COL_dataInicio);
	}

	/**	
	 * Retorna todos os pedidos a serem envidos de um determinado vendedor
	 * @param vendedor
	 * @return
	 */
	public Cursor consultarPedidos(String vendedor) {
		// Needs the catalogue database attached as "attached" for Cliente and Prazo. The LEFT
		// JOINs keep orders with no client, term or items, and COUNT(pi._id) is 0 for an order
		// with no items.
		SQLiteDatabase db = Repositorio.getDataBase("ArgosPedidos.db3");
		Cursor cursor = db.rawQuery(
				"SELECT p._id, p.cliente, p.valorTotal, p.dataInicio, " +
				"p.tipoPedido, pr.Descricao, p.formaPagamento, p.numero, p.segurado, " + 
				"c.razaoSocial, c.nomeFantasia, COUNT(pi._id) " +
				"FROM Pedido p " + 
				"\tLEFT JOIN attached.Cliente c ON p.cliente = c.codigo " + 
				"\tLEFT JOIN PedidoItens pi ON p.numero = pi.pedido " +
				"\tLEFT JOIN attached.Prazo pr ON p.prazo = pr.codigo " +
				"WHERE vendedor = ? " + 
				"GROUP BY p._id, p.cliente, p.valorTotal, p.dataInicio, " +
				"p.tipoPedido, p.prazo, p.formaPagamento, p.numero, p.segurado, " +
				"c.razaoSocial, c.nomeFantasia " + 
				"ORDER BY p.dataInicio", new String[] { String.valueOf(vendedor) });
		return cursor;
	}
	
	/**
	 * Separa um pedido da fila de envio
	 * @param numero
	 * @param segurado
	 */
	public void segurarPedido(String numero, int segurado) {
		// Any segurado other than the 0/null forms in quantidadePedidosParaEnvio keeps the order
		// out of the send count. Every queued row with this number is updated.
		ContentValues contentValues = new ContentValues();
		contentValues.put(COL_segurado, segurado);
		String whereClausole = COL_numero + " = ?";
		// The update runs inside the framework transaction on the same database file.
		Repositorio.comecarTransacao("ArgosPedidos.db3");
		SQLiteDatabase db = Repositorio.getDataBase("ArgosPedidos.db3");
		db.update(TAB_Pedido, contentValues, whereClausole, new String[] { String.valueOf(numero) });
		Repositorio.finalizarTransacao("ArgosPedidos.db3");
	}
	
	/**
	 * Altera o tipo de agendamento de um determinado pedido.
	 * @param numero
	 * @param agendado
	 */
	public void alterarTipoAgendamento(String numero, int agendado) {
		// Changes every queued row with this number; history rows are left alone.
		ContentValues contentValues = new ContentValues();
		contentValues.put(COL_agendado, agendado);
		String whereClausole = COL_numero + " = ?";
		Repositorio.comecarTransacao("ArgosPedidos.db3");
		SQLiteDatabase db = Repositorio.getDataBase("ArgosPedidos.db3");
		db.update(TAB_Pedido, contentValues, whereClausole, new String[] { String.valueOf(numero) });
		Repositorio.finalizarTransacao("ArgosPedidos.db3");
	}
	
	/**
	 * Retorna a quantidade de pedidos a serem enviados
	 * @return
	 */
	public int quantidadePedidosParaEnvio() {
		SQLiteDatabase db = getDataBase("ArgosPedidos.db3");
		// segurado may be stored as integer 0, text '0', text 'null' or SQL NULL; all four count
		// as ready to send.
		Cursor cursor = db.query(TAB_Pedido, new String[]{COL_id}, COL_segurado + " = '0' OR " + COL_segurado + " = 0 OR " + COL_segurado + " = 'null' OR " + COL_segurado + " is null", null, null, null, null);
		int quantidade = 0;
		if (cursor != null) {
			quantidade = cursor.getCount();
			cursor.close();
		}
		return quantidade;
	}
	
	/**
	 * Retorna a quantidade de pedidos não enviados
	 * @return
	 */
	public int quantidadePedidosNaoEnviados() {
		SQLiteDatabase db = getDataBase("ArgosPedidos.db3");
		// Counts every queued row, held or not.
		Cursor cursor = db.query(TAB_Pedido, new String[]{COL_id}, null, null, null, null, null);
		int quantidade = 0;
		if (cursor != null) {
			quantidade = cursor.getCount();
			cursor.close();
		}
		return quantidade;
	}
	
	
	/**
	 * Retorna os pedidos entre duas datas informadas e com retorno
	 *  
	 * @param inicio
	 * @param fim
	 * @return
	 */
	public Cursor consultarHistoricoPorDataInicioComRetorno(Date inicio, Date fim) {
		// Whole days, inclusive: the start date from 00:00:00 to the end date at 23:59:59.
		String dataInicio = DataUtil.formataData(inicio, "yyyy-MM-dd 00:00:00");
		String dataFim = DataUtil.formataData(fim, "yyyy-MM-dd 23:59:59");
		
		SQLiteDatabase db = Repositorio.getDataBase("ArgosPedidos.db3");
	      
		String colunas =  "h." + COL_id + ", h." + COL_cliente + ", h." + COL_valorTotal +  ", h." + COL_numero +  ", h." + COL_dataInicio + ", r.statusPedido, h." + COL_peso + ", r.pedidoERP, r.cortes, r.observacaoRetorno, h." + COL_formaPagamento;
        // NÂO ALTERAR
		String sql = "SELECT " + colunas + " FROM " + TAB_HistoricoPedido + " h " +
		      "\tLEFT JOIN Retornos r ON h." + COL_numero + " = r.pedido AND DATE(r.dataPedido) = DATE(h." + COL_dataInicio + ") AND h." + COL_cliente + " = r.codigoCliente " +
		      "WHERE h." + COL_dataInicio + " BETWEEN datetime(?) AND datetime(?) " + 
		      "ORDER BY h." + COL_dataInicio;
		
	    return db.rawQuery(sql, new String[]{dataInicio, dataFim});
	}
	
	/**
	 * Retorna os pedidos entre duas datas informadas
	 * @param inicio
	 * @param fim
	 * @return
	 */
	public Cursor consultarHistoricoPorDataInicio(Date inicio, Date fim) {
		String dataInicio = DataUtil.formataData(inicio, "yyyy-MM-dd 00:00:00");
		String dataFim = DataUtil.formataData(fim, "yyyy-MM-dd 23:59:59");
		
		SQLiteDatabase db = getDataBase("ArgosPedidos.db3");
		return db.query(TAB_HistoricoPedido, new String[]{COL_id, COL_cliente, COL_valorTotal, COL_numero, COL_dataInicio, COL_peso, COL_formaPagamento}, 
							COL_dataInicio + " BETWEEN datetime(?) AND datetime(?) ", new String[]{dataInicio, dataFim}, null, null, COL_dataInicio);
	}
	
	/**
	 * Retorna um Pedido específico para relatorio do mesmo
	 * @param numeroPedido
	 * @return
	 */
	public Cursor consultarPedidoNumero(String numeroPedido) {
		SQLiteDatabase db = getDataBase("ArgosPedidos.db3");
		return db.query(TAB_PedidoTudo, new String[]{COL_id, COL_numero, COL_dataInicio, COL_dataFim, COL_cliente, COL_vendedor, COL_tipoPedido, COL_prazo, COL_formaPagamento, COL_tipoEntrega, COL_tabelaPreco, COL_valorTotal, COL_observacao, COL_descontoComercial, COL_dataSaida, COL_latitude, COL_longitude, COL_justificativa, COL_observacaoLogistica}, COL_numero + " = ?", new String[] { String.valueOf(numeroPedido) }, null, null, null);
	}
	
	/**
	 * Retorna o segurado e o valor total de um Pedido específico
	 * @param numeroPedido
	 * @return
	 */
	public Cursor consultarDadosPedidoNumero(String numeroPedido) {
		SQLiteDatabase db = getDataBase("ArgosPedidos.db3");
		return db.query(TAB_Pedido, new String[]{COL_segurado, COL_valorTotal}, COL_numero + " = ?", new String[] { String.valueOf(numeroPedido) }, null, null, null);
	}
	
	/**
	 * Retorna a data do último pedido cadastrado
	 * @return
	 */
	public String consultarDataUltimoPedido() {
		SQLiteDatabase db = getDataBase("ArgosPedidos.db3");
		// Latest by _id, that is insertion order, not by the date value.
		Cursor cursor = db.rawQuery("SELECT _id, dataInicio FROM PedidoTudo ORDER BY _id DESC", null);
		String retorno = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				retorno = cursor.getString(1);
			}
			cursor.close();
		}
		return retorno;
	}
	
	/**
	 * Retorna os numeros dos pedidos não internos que não possuem itens
	 * @return
	 */
	public String retornarPedidosVendaSemItens() {
		SQLiteDatabase db = getDataBase("ArgosPedidos.db3");
		Cursor cursor = db.rawQuery(
				"SELECT numero FROM Pedido WHERE " + 
				"\ttipoPedido <> 'NV' AND " + 
				"\tnumero NOT IN (SELECT pedido FROM PedidoItens) " +
				"ORDER BY _id ", null);
		// Numbers joined with ", " in _id order, e.g. "A0010001, A0010005"; null when none match.
		String retorno = null;
		if (cursor != null) {
			while (cursor.moveToNext()) {
				if (retorno == null) {
					retorno = cursor.getString(0);
				} else {
					retorno += ", " + cursor.getString(0);
				}
			}
			cursor.close();
		}
		return retorno;
	}
}
