/*
 * Queries order history in ArgosPedidos.db3 over the last 30 days.
 * consultarPedidosHistoricoComStatus lists orders that have a row in Retornos, joined to their
 * HistoricoPedido entry. consultarPedidosHistoricoSemStatus lists HistoricoPedido orders with a
 * positive total and no return, joined to the attached Cliente table. Both return the same
 * fourteen columns in the same order, newest end date first, so a reader can take either cursor by
 * column position. existeTabelaRetorno checks whether Retornos can be read.
 */
package raldetec.argos.bd;

import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mob10.android.framework.bd.Repositorio;
import mob10.android.framework.util.DataUtil;

public class RepositorioRetornoPedido extends Repositorio {
    /**
     * Shared instance, built on the first call to instance() and reused after that.
     */
    private static RepositorioRetornoPedido instanciaRepositorio;
    public static String TAB_RetornoPedido      = "Retornos";
    public static String COL_pedido             = "pedido";
    public static String COL_data               = "data";
    public static String COL_statusPedido       = "statusPedido";
    public static String COL_valorAtendido      = "valorAtendido";
    public static String COL_valorTotal         = "valorTotal";
    public static String COL_observacaoRetorno  = "observacaoRetorno";
    public static String COL_codigoCliente      = "codigoCliente";
    public static String COL_cnpjCliente        = "cnpjCliente";
    public static String COL_razaoSocialCliente = "razaoSocialCliente";
    public static String COL_nomeFantasiaCliente = "nomeFantasiaCliente";
    public static String COL_cortes             = "cortes";
    public static String COL_pedidoERP          = "pedidoERP";

    /** Metodo que implementa o singleton de uma classe Repositorio especifica
     * @return uma Instancia da implementacao do repositorio
     */
    public static RepositorioRetornoPedido instance (){
        if (instanciaRepositorio == null){
            instanciaRepositorio = new RepositorioRetornoPedido();
        }
        return instanciaRepositorio;
    }

    public Cursor consultarPedidosHistoricoComStatus(String cnpjCliente, String statusPedido, boolean somentePedidosCortados){
        Date dataHoje = new Date();
        // The window runs from 00:00:00 thirty days before today to 23:59:59 today. Both bounds
        // are bound as parameters and passed through SQLite datetime().
        String dataInicial = DataUtil.formataData(DataUtil.somarQtdDias(-30, dataHoje), "yyyy-MM-dd 00:00:00");
        String dataFinal = DataUtil.formataData(dataHoje, "yyyy-MM-dd 23:59:59");
        String where = "(" + COL_data + " BETWEEN datetime(?) AND datetime(?)) ";
        List<String> argumentos = new ArrayList<String>();
        argumentos.add(dataInicial);
        argumentos.add(dataFinal);
        if (cnpjCliente != null) {
            StringBuilder sql  = new StringBuilder("(");
            // Leading and trailing spaces are trimmed and each inner space becomes a % wildcard.
            // For example, "ana silva" becomes the pattern "%ana%silva%", which matches those
            // words in that order with anything between them.
            cnpjCliente = cnpjCliente.trim().replace(" ", "%");
            String filtro = "%" + cnpjCliente + "%";
            sql.append(COL_codigoCliente).append(" LIKE ?")
            .append(" OR ").append(COL_cnpjCliente).append("\tLIKE ?")
            .append(" OR ").append(COL_razaoSocialCliente).append("\tLIKE ?")
            .append(" OR ").append(COL_nomeFantasiaCliente).append("\tLIKE ?")
            .append(")");
            where += " AND " + sql;
            // The same pattern is bound once for each of the four LIKEs, after the two dates,
            // which matches the order of the placeholders in the clause.
            for (int i = 0; i < 4; i++) {
                argumentos.add(filtro);
            }
        }
        // A null or empty status adds no status filter.
        if (statusPedido != null && statusPedido.length() > 0){
            where += " AND (" + COL_statusPedido + " = ?)";
            argumentos.add(statusPedido);
        }

        if (somentePedidosCortados){
            where += " AND (" + COL_cortes +" > 0)";
        }
        StringBuilder projecao = new StringBuilder("SELECT");
        projecao.append(" r.").append(COL_pedido).append(", r.")
        .append(COL_data).append(", r.")
        .append(COL_statusPedido).append(", r.")
        .append(COL_valorAtendido).append(", r.")
        .append(COL_valorTotal).append(", r.")
        .append(COL_observacaoRetorno).append(", r.")
        .append(COL_codigoCliente).append(", r.")
        .append(COL_cnpjCliente).append(", r.")
        .append(COL_razaoSocialCliente).append(", r.")
        .append(COL_nomeFantasiaCliente).append(", h.dataInicio, h.dataFim, r.")
        .append(COL_pedidoERP).append(", h.formaPagamento");
        // A return matches its history entry only when the order number, the client and the
        // calendar day of the order date all agree.
        projecao.append(" FROM ")
        .append(TAB_RetornoPedido + " r ")
        .append("\tINNER JOIN HistoricoPedido h ON r.pedido = h.numero AND DATE(r.dataPedido) = DATE(h.dataInicio) AND h.cliente = r.codigoCliente");

        projecao.append(" WHERE ");
        projecao.append(where);
        projecao.append(" ORDER BY h.dataFim DESC, ").append(COL_data).append(" DESC, ").append(COL_pedido).append(" DESC");
        return getDataBase("ArgosPedidos.db3").rawQuery(projecao.toString(), argumentos.toArray(new String[argumentos.size()]));
    }

    public Cursor consultarPedidosHistoricoSemStatus(String cnpjCliente, String statusPedido, boolean somentePedidosCortados){
        Date dataHoje = new Date();
        String dataInicial = DataUtil.formataData(DataUtil.somarQtdDias(-30, dataHoje), "yyyy-MM-dd 00:00:00");
        String dataFinal = DataUtil.formataData(dataHoje, "yyyy-MM-dd 23:59:59");
        // Only orders with a positive total that have no row in Retornos and started inside the
        // window are listed.
        String where = " WHERE h.valorTotal > 0 AND " +
        "\t(h.numero NOT IN (SELECT pedido FROM Retornos)) AND " +
        "\t(h.dataInicio BETWEEN datetime(?) AND datetime(?)) ";
        List<String> argumentos = new ArrayList<String>();
        argumentos.add(dataInicial);
        argumentos.add(dataFinal);
        if (cnpjCliente != null) {
            // When a search term is given, the whole clause is rebuilt: it repeats the base
            // conditions and adds the four-way LIKE group. The dates stay first in argumentos, so
            // the placeholders still line up.
            StringBuilder sql  = new StringBuilder(" WHERE h.valorTotal > 0 AND ");
            sql.append("\t(h.numero NOT IN (SELECT pedido FROM Retornos)) AND ");
            sql.append("\t(h.dataInicio BETWEEN datetime(?) AND datetime(?))  AND (");
            cnpjCliente = cnpjCliente.trim().replace(" ", "%");
            String filtro = "%" + cnpjCliente + "%";
            sql.append("h.cliente LIKE ?")
            .append(" OR c.cnpj LIKE ?")
            .append(" OR c.razaoSocial LIKE ?")
            .append(" OR c.nomeFantasia LIKE ?")
            .append(") ");
            where = sql.toString();
            for (int i = 0; i < 4; i++) {
                argumentos.add(filtro);
            }
        }

        // Pedidos sem retorno não possuem cortes
        if (somentePedidosCortados){
            where += " AND (1 = 0)";
        }

        // Fields that only a return has are filled with '' or null so the columns line up with the
        // other query. The LEFT JOIN keeps orders whose client is missing from Cliente, with null
        // client fields.
        return getDataBase("ArgosPedidos.db3").rawQuery("SELECT h.numero, '', '', null, h.valorTotal, null, h.cliente, c.cnpj, " +
                "\tc.razaoSocial, c.nomeFantasia, h.dataInicio, h.dataFim, '' as pedidoERP, h.formaPagamento FROM HistoricoPedido h " +
                "\tLEFT JOIN attached.Cliente c ON h.cliente = c.codigo " + where +
                " ORDER BY h.dataFim DESC, h.dataInicio DESC, h.numero DESC ", argumentos.toArray(new String[argumentos.size()]));
    }

    public boolean existeTabelaRetorno(){
        boolean ok = true;
        try {
            // Reading the first value of Retornos is the test. Any Throwable, such as one from a
            // missing table, gives false. An empty table also gives false, because getString on a
            // cursor with no rows throws.
            Cursor tab = getDataBase("ArgosPedidos.db3").query(TAB_RetornoPedido, new String[]{COL_pedido}, null, null, null, null, null);
            if (tab != null){
                try {
                    tab.moveToFirst();
                    tab.getString(0);
                } finally {
                    // The cursor is closed even when getString throws, before the outer catch
                    // runs.
                    tab.close();
                }
            }
        }
        catch (Throwable e) {
            Log.e("", e.getMessage());
            ok = false;
        }
        return ok;
    }

}
