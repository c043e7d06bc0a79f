/*
 * Reads and writes a daily client visit schedule kept in two SQLite databases: table AgendaPedidos
 * in Argos.db3 and table RoteiroPedidos in ArgosPedidos.db3, which share the same column names.
 * consultarRoteiroCliente, copiarAgendaAnterior and retornarRoteiroFormatado attach
 * ArgosPedidos.db3 to Argos.db3, reach the second table through the attached schema name, and
 * detach afterwards. New and copied entries go only into RoteiroPedidos, while order updates are
 * applied to both tables, each database between its own comecarTransacao and finalizarTransacao
 * calls. Dates are stored as text shaped yyyy-MM-dd 00:00:00, and Date arguments are formatted to
 * that form before binding, except the end bound of consultarRoteiro.
 */
package raldetec.argos.bd;

import android.content.ContentValues;
import android.database.Cursor;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import mob10.android.framework.bd.Repositorio;
import mob10.android.framework.util.DataUtil;
import mob10.android.framework.util.Formatador;

import raldetec.argos.entity.dominio.StatusPedidoEnum;
import raldetec.argos.util.Parametros;

public class RepositorioRoteiro extends Repositorio {
	
	// TABELA Rota
	public static String TAB_Roteiro = "AgendaPedidos";
	
	// TABELA RotaPedidos 
	public static String TAB_RoteiroPedidos = "RoteiroPedidos";
	
	// COLUNAS
	public static String COL_id = "_id";
	public static String COL_idCliente = "idCliente";
	public static String COL_Data = "Data";
	public static String COL_Sequencial = "Sequencial";
	/**
	 * The client code lives in column Cliente, which every query here joins to Cliente.Codigo.
	 */
	public static String COL_CodigoCliente = "Cliente";
	public static String COL_NomeCliente = "NomeCliente";
	public static String COL_NumeroPedido = "NumeroPedido";
	public static String COL_ValorPedido = "ValorPedido";
	public static String COL_StatusPedido = "StatusPedido";
	public static String COL_UUID = "UUID";
	public static String COL_observacaoLogistica = "observacaoLogistica";
	public static String COL_Peso = "peso";
	
	/**
	 * Created on the first call to instance() and returned by every later call.
	 */
	private static RepositorioRoteiro instanciaRepositorio;
	
	/**
	 * Both halves select the same twenty columns, one from AgendaPedidos in the main database and
	 * one from the attached RoteiroPedidos. The LEFT JOINs keep schedule rows that have no history
	 * or return record, leaving those columns null. UNION drops rows that are identical across the
	 * halves, and the final ORDER BY applies to the combined result. It takes four parameters:
	 * start and end for the first half, then the same pair for the second.
	 */
	private final static String consultarRoteiro = "SELECT ap._id AS _id, c._id AS idCliente, ap.Cliente, c.RazaoSocial AS NomeCliente, " + // 0, 1, 2, 3
	"\tc.NomeFantasia AS NomeCliente, ap.ValorPedido, sp.Descricao AS StatusPedido, " + // 4, 5, 6
	"\tap.NumeroPedido, ap.Sequencial AS Sequencial, ap.Data, sp.Cor, sp.Codigo, ap.peso, " + //7, 8, 9, 10, 11, 12
	" \tretSP.Codigo, retSP.Descricao, retSP.Cor, ret.pedidoERP, ret.cortes, ret.observacaoRetorno, hist.formaPagamento" + // 13, 14, 15, 16, 17, 18, 19
	" FROM " + TAB_Roteiro + " ap " +
	"\tINNER JOIN Cliente c ON ap.Cliente = c.Codigo " +
	"\tINNER JOIN StatusPedido sp ON ap.StatusPedido = sp.Codigo " + 
	"\tLEFT JOIN attached.PedidoTudo hist ON ap.NumeroPedido = hist.numero " + 
	"\tLEFT JOIN attached.Retornos ret ON ap.NumeroPedido = ret.pedido AND DATE(hist.dataInicio) = DATE(ret.dataPedido) AND hist.cliente = ret.codigoCliente " +
	"\tLEFT JOIN StatusPedido retSP ON ret.statusPedido = retSP.Codigo WHERE " +
	"\tap.Data BETWEEN datetime(?) AND datetime(?) " +
	"UNION " +
	// PARTE 2
	"SELECT rp._id AS _id, c._id AS idCliente, rp.Cliente, c.RazaoSocial AS NomeCliente, " + // 0, 1, 2, 3
	"\tc.NomeFantasia AS NomeCliente, rp.ValorPedido, sp.Descricao AS StatusPedido, " + // 4, 5, 6
	"\trp.NumeroPedido, rp.Sequencial AS Sequencial, rp.Data, sp.Cor, sp.Codigo, rp.peso, " + // 7, 8, 9, 10, 11, 12
	"\tretSP.Codigo, retSP.Descricao, retSP.Cor, ret.pedidoERP, ret.cortes, ret.observacaoRetorno, hist.formaPagamento" + // 13, 14, 15, 16, 17, 18, 19
	" FROM attached." + TAB_RoteiroPedidos + " rp " + 
	"\tINNER JOIN Cliente c ON rp.Cliente = c.Codigo " +
	"\tINNER JOIN StatusPedido sp ON rp.StatusPedido = sp.Codigo " + 
	"\tLEFT JOIN attached.PedidoTudo hist ON rp.NumeroPedido = hist.numero " + 
	"\tLEFT JOIN attached.Retornos ret ON rp.NumeroPedido = ret.pedido AND DATE(hist.dataInicio) = DATE(ret.dataPedido) AND hist.cliente = ret.codigoCliente " +
	"\tLEFT JOIN StatusPedido retSP ON ret.statusPedido = retSP.Codigo WHERE " +
	"\trp.Data BETWEEN datetime(?) AND datetime(?) " +
	//fim parte 2.
	"ORDER BY Sequencial, _id ";

	/**
	 * Returns only entries for that day and client that still have no order number, so an entry
	 * that already carries an order does not count as a match.
	 */
	private final static String consultarRoteiroCliente = "SELECT _id FROM " + TAB_Roteiro + " WHERE " +
	"\tData = datetime(?) AND " +
	"\tCliente = ? AND " +
	"\t(NumeroPedido IS NULL OR NumeroPedido = '')" + // Interessa apenas roteiros sem pedido associado 
	"UNION SELECT _id FROM attached." + TAB_RoteiroPedidos + " WHERE " +
	"\tData = datetime(?) AND " +
	"\tCliente = ? AND " +
	"\t(NumeroPedido IS NULL OR NumeroPedido = '')";
	
	/**
	 * Copies every entry of the origin day from both tables into RoteiroPedidos under the
	 * destination day, keeping Sequencial and peso and resetting order number, value and status to
	 * '', '0' and '00'. Clients already scheduled on the destination day in either table are
	 * skipped. UNION ALL keeps the rows from both sources without removing repeats.
	 */
	private final static String copiarAgendaAnterior = "INSERT INTO attached." + TAB_RoteiroPedidos + 
	" \t(Data, Sequencial, Cliente, NumeroPedido, ValorPedido, StatusPedido, peso) " +
	"SELECT datetime(?), Sequencial, Cliente, '', '0', '00', peso FROM attached." + TAB_RoteiroPedidos + " r WHERE " +
	"\tr.Data = datetime(?) AND " +
	"\tr.Cliente NOT IN (SELECT Cliente FROM attached." + TAB_RoteiroPedidos + " WHERE Data = datetime(?) UNION SELECT Cliente FROM " + TAB_Roteiro + " WHERE Data = datetime(?)) " +
	"UNION ALL SELECT datetime(?), Sequencial, Cliente, '', '0', '00', peso FROM " + TAB_Roteiro + " a WHERE " +
	"\ta.Data = datetime(?) AND " +
	"\ta.Cliente NOT IN (SELECT Cliente FROM attached." + TAB_RoteiroPedidos + " WHERE Data = datetime(?) UNION SELECT Cliente FROM " + TAB_Roteiro + " WHERE Data = datetime(?))";
		
	/**
	 * Uses inclusive >= and <= bounds on Data, and sorts by Data first so retornarRoteiroFormatado
	 * can group rows day by day.
	 */
	private final static String consultarRoteiroEmail = "SELECT ap._id AS _id, ap.Cliente, c.RazaoSocial, c.NomeFantasia, ap.Data AS Data, " + // 0, 1, 2, 3, 4
       "\tap.Sequencial, ap.ValorPedido, ap.peso FROM " + TAB_Roteiro + " ap " +
       "\tINNER JOIN Cliente c ON ap.Cliente = c.Codigo " +
       "\tINNER JOIN StatusPedido sp ON ap.StatusPedido = sp.Codigo WHERE " +
       "\tap.Data >= datetime(?) AND\tap.Data <= datetime(?) " + 
       "UNION SELECT rp._id AS _id, rp.Cliente, c.RazaoSocial, c.NomeFantasia, rp.Data AS Data, " +
       "\trp.Sequencial, rp.ValorPedido, rp.peso FROM attached." + TAB_RoteiroPedidos + " rp " + 
       "\tINNER JOIN Cliente c ON rp.Cliente = c.Codigo " +
       "\tINNER JOIN StatusPedido sp ON rp.StatusPedido = sp.Codigo WHERE " +
       "\trp.Data >= datetime(?) AND\trp.Data <= datetime(?) " + 
       "ORDER BY Data, Sequencial, _id ";

	public static RepositorioRoteiro instance() {
		if(instanciaRepositorio == null)
			instanciaRepositorio = new RepositorioRoteiro();
		
		return instanciaRepositorio;
	}
	
	/**
	 * Both dates are cut to the start of the day before comparing, so two times on the same day
	 * count as equal, and then nothing is attached or copied.
	 */
	public void copiarAgendaAnterior(Date dataOrigem, Date dataDestino) {
			
		String dtOrigem = DataUtil.formataData(dataOrigem, "yyyy-MM-dd 00:00:00");
		String dtDestino = DataUtil.formataData(dataDestino, "yyyy-MM-dd 00:00:00");
		
		if(!dtDestino.equals(dtOrigem)) {
			
			attach("Argos.db3", "ArgosPedidos.db3", "/data/data/raldetec.argos/databases/");
			 
			// The eight arguments follow the ? order: destination, origin and destination twice
			// for the first SELECT, then the same four for the second.
			getDataBase("Argos.db3").execSQL(copiarAgendaAnterior, new String[] {
				dtDestino, // Data
				dtOrigem,  // Data -- Roteiro anterior
				dtDestino, // Data -- Roteiro-Pedido destino
				dtDestino, // Data -- Agenda destino
				dtDestino, // Data -- Roteiro
				dtOrigem,  // Data -- Roteiro anterior
				dtDestino, // Data -- Roteiro-Pedido destino
				dtDestino, // Data -- Agenda destino
			});
			
			detach("Argos.db3");
		}
	}
	
	public Cursor consultarRoteiro(Date dataInicial, Date dataFinal) {
		String dtInicial = DataUtil.formataData(dataInicial, "yyyy-MM-dd 00:00:00");
		// The end bound is the last second of the final day, so passing the same date twice
		// selects exactly that one day.
		String dtFinal = DataUtil.formataData(dataFinal, "yyyy-MM-dd 23:59:59");
		
		return getDataBase("Argos.db3").rawQuery(consultarRoteiro, new String[] {
			dtInicial, dtFinal, dtInicial, dtFinal 
		});
	}
	
	/**
	 * Returns the _id of the first pending entry found for the client on that day, or 0 when there
	 * is none; inserirRoteiroProgramado uses this result as an existence check.
	 */
	public int consultarRoteiroCliente(Date data, String codigoCliente) {
		int id = 0;
		
		attach("Argos.db3", "ArgosPedidos.db3", "/data/data/raldetec.argos/databases/");
		String dt = DataUtil.formataData(data, "yyyy-MM-dd 00:00:00");
		Cursor c = getDataBase("Argos.db3").rawQuery(consultarRoteiroCliente, new String[] { 
			dt, codigoCliente, 
			dt, codigoCliente
		});
		
		if(c != null) {
			if(c.moveToNext()) {
				id = c.getInt(0);
			}
			
			c.close();
		}
		
		detach("Argos.db3");
		
		return id;
	}
	
	/**
	 * Looks only at RoteiroPedidos for the day. If the highest Sequencial there is 4, the result
	 * is 5; if the cursor yields no row, the result is 1.
	 */
	private int consultarProximoSequencialData(Date data) {
		int proximoSequencial = 0;
		
		String dt = DataUtil.formataData(data, "yyyy-MM-dd 00:00:00");
		Cursor c = getDataBase("ArgosPedidos.db3").rawQuery(consultarProximoSequencialData, new String[] { dt });
		if(c != null) {
			if(c.moveToNext()) {
				proximoSequencial = c.getInt(0);
			}
			
			c.close();
		}
		
		proximoSequencial++;
		return proximoSequencial;
	}
	
	private static final String consultarProximoSequencialData = "SELECT max(Sequencial) FROM RoteiroPedidos WHERE Data = datetime(?)";
	
	/**
	 * Inserts only when the client has no pending entry for that day in either table. The entry
	 * gets the next sequence number, an empty order number and the AGENDADO status code, and no
	 * peso is set.
	 */
	public void inserirRoteiroProgramado(Date data,	String codigoCliente) {
		
		if(consultarRoteiroCliente(data, codigoCliente) == 0) {
			ContentValues valores = new ContentValues();
			
			DateFormat formato = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
			valores.put(COL_Data, formato.format(data));
			valores.put(COL_Sequencial, consultarProximoSequencialData(data));  
			valores.put(COL_CodigoCliente, codigoCliente);
			valores.put(COL_NumeroPedido, "");
			valores.put(COL_ValorPedido, "0");
			valores.put(COL_StatusPedido, StatusPedidoEnum.AGENDADO.getCodigo());
			
			comecarTransacao("ArgosPedidos.db3");
			getDataBase("ArgosPedidos.db3").insert(TAB_RoteiroPedidos, null, valores);
			finalizarTransacao("ArgosPedidos.db3");
		}
	}
	
	/**
	 * Inserts unconditionally, so the same client can appear more than once on a day; the caller
	 * supplies the order data and the status code.
	 */
	public void inserirRoteiroNaoProgramado(Date data, String codigoCliente, String numeroPedido, String valorPedido, String status, String peso) {
		ContentValues valores = new ContentValues();
		
		DateFormat formato = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
		valores.put(COL_Data, formato.format(data));
		valores.put(COL_Sequencial, consultarProximoSequencialData(data));
		valores.put(COL_CodigoCliente, codigoCliente);
		valores.put(COL_NumeroPedido, numeroPedido);
		valores.put(COL_ValorPedido, valorPedido);
		valores.put(COL_StatusPedido, status);
		valores.put(COL_Peso, peso);
		
		comecarTransacao("ArgosPedidos.db3");
		getDataBase("ArgosPedidos.db3").insert(TAB_RoteiroPedidos, null, valores);
		finalizarTransacao("ArgosPedidos.db3");
	}
	
	/**
	 * Matches every row in both tables that carries this order number.
	 */
	public void atualizarRoteiroPedido(String numeroPedido, String valorPedido, String status, String peso) {
		String whereClause = COL_NumeroPedido + " = ?";
		ContentValues valores = new ContentValues();
		valores.put(COL_ValorPedido, valorPedido);
		valores.put(COL_StatusPedido, status);
		valores.put(COL_Peso, peso);
		
		atualizarRegistroRoteiro(valores, whereClause, new String[] { numeroPedido });
	}
	
	/**
	 * Attaches an order to the client's entry for that day. Data is compared as plain text, so the
	 * formatted string must match the stored yyyy-MM-dd 00:00:00 form exactly.
	 */
	public void atualizarPedidoProgramado(Date data, String codigoCliente,  String numeroPedido, String valorPedido, String status, String peso) {			
		String whereClause = COL_CodigoCliente + " = ? AND " + COL_Data + " = ?";
		String dt = DataUtil.formataData(data, "yyyy-MM-dd 00:00:00");
		ContentValues valores = new ContentValues();
		valores.put(COL_NumeroPedido, numeroPedido);
		valores.put(COL_ValorPedido, valorPedido);
		valores.put(COL_StatusPedido, status);
		valores.put(COL_Peso, peso);
		
		atualizarRegistroRoteiro(valores, whereClause, new String[] { codigoCliente, dt });
	}
	
	/**
	 * Changes only the status and leaves the order number, value and peso as they are.
	 */
	public void atualizarStatusPedidoProgramado(Date data, String codigoCliente, String status) {
		String whereClause = COL_CodigoCliente + " = ? AND " + COL_Data + "  = ?";
		String dt = DataUtil.formataData(data, "yyyy-MM-dd 00:00:00");
		ContentValues valores = new ContentValues();
		valores.put(COL_StatusPedido, status);
		
		atualizarRegistroRoteiro(valores, whereClause, new String[] { codigoCliente, dt });
	}
	
	/**
	 * Applies the same values and WHERE clause to both tables, which works because the column
	 * names are shared. Each database is committed separately, so a failure in the second update
	 * does not undo the first.
	 */
	private void atualizarRegistroRoteiro(ContentValues valores, String whereClause, String[] whereArgs) {
		comecarTransacao("ArgosPedidos.db3");
		getDataBase("ArgosPedidos.db3").update(TAB_RoteiroPedidos, valores, whereClause, whereArgs);
		finalizarTransacao("ArgosPedidos.db3");
		
		comecarTransacao("Argos.db3");
		getDataBase("Argos.db3").update(TAB_Roteiro, valores, whereClause, whereArgs);
		finalizarTransacao("Argos.db3");
	}
	
	//Este metodo ira excluir a venda do banco ArgosPedidos.db3 e tambem modificara o registro no banco Argos.db3 para deixar o pedido novamente pendente
	public void excluirRoteiroPedido(String numeroPedido) {
		// The same WHERE clause deletes the row from RoteiroPedidos and then finds the row to
		// reset in AgendaPedidos.
		String whereClause = COL_NumeroPedido + " = ?";
		String[] whereArgs = new String[] { numeroPedido };
		comecarTransacao("ArgosPedidos.db3");
		getDataBase("ArgosPedidos.db3").delete(TAB_RoteiroPedidos, whereClause, whereArgs);
		finalizarTransacao("ArgosPedidos.db3");
		
		// These reset values match the ones copiarAgendaAnterior writes into copied entries.
		ContentValues valores = new ContentValues();
		valores.put(COL_NumeroPedido, "");
        valores.put(COL_ValorPedido, "0");
        valores.put(COL_StatusPedido, "00");
        valores.put(COL_Peso, "0");
        
        comecarTransacao("Argos.db3");
        getDataBase("Argos.db3").update(TAB_Roteiro, valores, whereClause, whereArgs);
        finalizarTransacao("Argos.db3");
	}
	
	/**
	 * Removes only from RoteiroPedidos; any AgendaPedidos entry for the same client and day stays.
	 */
	public void excluirRoteiroProgramado(Date data, String codigoCliente) {
		String whereClause = COL_CodigoCliente + " = ? AND " + COL_Data + "  = ?";
		String dt = DataUtil.formataData(data, "yyyy-MM-dd 00:00:00");
		
		comecarTransacao("ArgosPedidos.db3");
		getDataBase("ArgosPedidos.db3").delete(TAB_RoteiroPedidos, whereClause, new String[] { codigoCliente, dt });
		finalizarTransacao("ArgosPedidos.db3");
	}
	
	public String retornarRoteiroFormatado(Date dataInicial, Date dataFinal) {
		String dtInicial = DataUtil.formataData(dataInicial, "yyyy-MM-dd 00:00:00");
		// The end bound is the start of the final day, which still includes that day because
		// entries are stored at 00:00:00.
		String dtFinal = DataUtil.formataData(dataFinal, "yyyy-MM-dd 00:00:00");
		
		attach("Argos.db3", "ArgosPedidos.db3", "/data/data/raldetec.argos/databases/");
		
        Cursor cursorRoteiros = getDataBase("Argos.db3").rawQuery(consultarRoteiroEmail, new String[] { 
            dtInicial, dtFinal, dtInicial, dtFinal
        });
		
		String roteiro = "";
		// Numbering restarts at 1 for each day. For two rows on day A and one on day B, the output
		// is a blank line, "A:", lines "1)" and "2)", then a blank line, "B:" and a single "1)".
		int sequencial = 1;
		if(cursorRoteiros != null) {
			String data = "";
			while(cursorRoteiros.moveToNext()) {
				
				// Column 4 is Data; a change of value marks the first row of a new day, which gets
				// its own dd/MM/yyyy heading.
				if(!data.equals(cursorRoteiros.getString(4))) {
					data = cursorRoteiros.getString(4);
					roteiro += "\n" + DataUtil.formataData(DataUtil.transformaDate(data, "yyyy-MM-dd HH:mm:ss"), "dd/MM/yyyy") + ":\n";
					sequencial = 1;
				}

				roteiro += sequencial + ") " + cursorRoteiros.getString(1) + " - ";

				// 'R' selects RazaoSocial (column 2); any other setting selects NomeFantasia
				// (column 3).
				if(Parametros.Cliente_NomeExibicao == 'R') {
					roteiro += cursorRoteiros.getString(2);
				} else {
					roteiro += cursorRoteiros.getString(3);
				}
				
				// The value is appended only when it is above zero, so entries without an order
				// show just the code and name.
				Double valorPedido = cursorRoteiros.getDouble(6);
				if(valorPedido != null && valorPedido > 0)
					roteiro += ": " + Formatador.formataValor(valorPedido);

				roteiro += "\n";
				sequencial++;
			}

			cursorRoteiros.close();
		}
		detach("Argos.db3");
		
		return roteiro;
	}
	
	/**
	 * Remove da agenda os registros com data anterior a data informada.
	 * 
	 * @param data
	 */
	public void apagarRegistrosAntigos(Date data) {
		// The strict < keeps entries dated on the given day itself, and only RoteiroPedidos is
		// cleaned.
		String whereClause = COL_Data + " < ?";
		String dt = DataUtil.formataData(data, "yyyy-MM-dd 00:00:00");
		
		comecarTransacao("ArgosPedidos.db3");
		getDataBase("ArgosPedidos.db3").delete(TAB_RoteiroPedidos, whereClause, new String[] { dt });
		finalizarTransacao("ArgosPedidos.db3");
	}
	
}
