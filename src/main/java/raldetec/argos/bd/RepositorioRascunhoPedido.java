/*
 * Stores and reads the order draft kept in the RascunhoPedido table of ArgosPedidos.db3, mapping a
 * RascunhoPedido entity to columns and back. Writes build ContentValues, with dates as "yyyy-MM-dd
 * HH:mm:ss" text and amounts as the entity's formatted strings. Each insert or update runs between
 * comecarTransacao and finalizarTransacao on that same file name. No update and no reader here
 * filters rows, so the code works as if the table holds one draft: updates touch all rows, and
 * readers take the first row or check the row count. retornaSituacaoRascunho combines the stored
 * number with RepositorioPedido to classify the draft.
 */
package raldetec.argos.bd;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import mob10.android.framework.bd.Repositorio;
import mob10.android.framework.util.DataUtil;

import raldetec.argos.entity.RascunhoPedido;
import raldetec.argos.entity.dominio.SituacaoRascunhoEnum;
import raldetec.argos.util.Util;

public class RepositorioRascunhoPedido extends Repositorio {

    public static String TAB_RascunhoPedido = "RascunhoPedido";

    public static String COL_id = "_id";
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
    public static String COL_segurado = "segurado";
    public static String COL_endereco = "enderecoGps";
    /**
     * The field name differs from the stored column, which is enderecoGps.
     */
    public static String COL_peso = "peso";
    public static String COL_UUID = "UUID";
    public static String COL_agendado = "agendado";
    public static String COL_observacaoLogistica = "observacaoLogistica";

    private static RepositorioRascunhoPedido instanciaRepositorio;

    /**
     * The instance is created on the first call, and every later call returns that same object.
     */
    public static RepositorioRascunhoPedido instance() {
        if (instanciaRepositorio == null) {
            instanciaRepositorio = new RepositorioRascunhoPedido();
        }
        return instanciaRepositorio;
    }

    /**
     * Inserts a new draft row and returns the row id from SQLiteDatabase.insert, which is -1 when
     * the insert fails. getDataInicio must not be null because it is formatted with no check.
     */
    public long criarRascunhoPedido(RascunhoPedido rascunhoPedido) {
        ContentValues valores = new ContentValues();
        valores.put(COL_numero, rascunhoPedido.getNumero());

        // consultarRascunhoPedido parses the dates back with this same pattern through
        // DataUtil.transformaDate, so the two must stay in step.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        valores.put(COL_dataInicio, dateFormat.format(rascunhoPedido.getDataInicio()));

        // A null end date is left out of the values, so the column gets its table default instead
        // of formatted text.
        if (rascunhoPedido.getDataFim() != null) {
            valores.put(COL_dataFim, dateFormat.format(rascunhoPedido.getDataFim()));
        }

        valores.put(COL_cliente, rascunhoPedido.getCodigoCliente());
        valores.put(COL_vendedor, rascunhoPedido.getCodigoVendedor());
        valores.put(COL_tipoPedido, rascunhoPedido.getCodigoTipoPedido());
        valores.put(COL_prazo, rascunhoPedido.getCodigoPrazo());
        valores.put(COL_formaPagamento, rascunhoPedido.getCodigoFormaPagamento());
        valores.put(COL_tipoEntrega, rascunhoPedido.getCodigoTipoEntrega());
        valores.put(COL_tabelaPreco, rascunhoPedido.getCodigoTabelaPreco());
        valores.put(COL_valorTotal, rascunhoPedido.getValorTotalFormatado());

        if (rascunhoPedido.getDataSaida() != null) {
            valores.put(COL_dataSaida, dateFormat.format(rascunhoPedido.getDataSaida()));
        }

        valores.put(COL_justificativa, rascunhoPedido.getJustificativa());
        valores.put(COL_observacao, rascunhoPedido.getObservacao());
        valores.put(COL_descontoComercial, rascunhoPedido.getDescontoComercialFormatado());
        valores.put(COL_latitude, rascunhoPedido.getLatitude());
        valores.put(COL_longitude, rascunhoPedido.getLongitude());
        valores.put(COL_endereco, rascunhoPedido.getEndereco());
        // segurado is always written as 0 on insert, and no other method here writes it.
        valores.put(COL_segurado, 0);
        valores.put(COL_peso, rascunhoPedido.getPesoFormatado());
        valores.put(COL_UUID, rascunhoPedido.getUUID());
        valores.put(COL_observacaoLogistica, rascunhoPedido.getObservacaoLogistica());

        comecarTransacao("ArgosPedidos.db3");
        long rowid = getDataBase("ArgosPedidos.db3").insert(TAB_RascunhoPedido, null, valores);
        finalizarTransacao("ArgosPedidos.db3");

        return rowid;
    }

    /**
     * Rewrites the draft's fields with no where clause, so every row in the table receives these
     * values. numero, UUID and segurado are not written here; numero changes only through
     * atualizarNumeroRascunhoPedido.
     */
    public void atualizarRascunhoPedido(RascunhoPedido rascunhoPedido) {
        ContentValues valores = new ContentValues();

        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        valores.put(COL_dataInicio, dateFormat.format(rascunhoPedido.getDataInicio()));

        // When the entity's end date is null, the column is missing from the values, so the stored
        // date stays as it was rather than being cleared.
        if (rascunhoPedido.getDataFim() != null) {
            valores.put(COL_dataFim, dateFormat.format(rascunhoPedido.getDataFim()));
        }

        valores.put(COL_cliente, rascunhoPedido.getCodigoCliente());
        valores.put(COL_vendedor, rascunhoPedido.getCodigoVendedor());
        valores.put(COL_tipoPedido, rascunhoPedido.getCodigoTipoPedido());
        valores.put(COL_prazo, rascunhoPedido.getCodigoPrazo());
        valores.put(COL_formaPagamento, rascunhoPedido.getCodigoFormaPagamento());
        valores.put(COL_tipoEntrega, rascunhoPedido.getCodigoTipoEntrega());
        valores.put(COL_tabelaPreco, rascunhoPedido.getCodigoTabelaPreco());
        valores.put(COL_valorTotal, rascunhoPedido.getValorTotalFormatado());
        valores.put(COL_observacao, rascunhoPedido.getObservacao());
        valores.put(COL_observacaoLogistica, rascunhoPedido.getObservacaoLogistica());
        valores.put(COL_descontoComercial, rascunhoPedido.getDescontoComercialFormatado());

        // The exit date follows the same rule as dataFim: a null value keeps the previously stored
        // date.
        if (rascunhoPedido.getDataSaida() != null) {
            valores.put(COL_dataSaida, dateFormat.format(rascunhoPedido.getDataSaida()));
        }

        valores.put(COL_latitude, rascunhoPedido.getLatitude());
        valores.put(COL_longitude, rascunhoPedido.getLongitude());
        valores.put(COL_endereco, rascunhoPedido.getEndereco());
        valores.put(COL_justificativa, rascunhoPedido.getJustificativa());
        valores.put(COL_peso, rascunhoPedido.getPesoFormatado());

        comecarTransacao("ArgosPedidos.db3");
        getDataBase("ArgosPedidos.db3").update(TAB_RascunhoPedido, valores, null, null);
        finalizarTransacao("ArgosPedidos.db3");
    }

    /**
     * Sets the number on all rows; it is a separate call because atualizarRascunhoPedido leaves
     * numero alone.
     */
    public void atualizarNumeroRascunhoPedido(String numero) {
        ContentValues valores = new ContentValues();
        valores.put(COL_numero, numero);
        comecarTransacao("ArgosPedidos.db3");
        getDataBase("ArgosPedidos.db3").update(TAB_RascunhoPedido, valores, null, null);
        finalizarTransacao("ArgosPedidos.db3");
    }

    /**
     * Reads only the first row and returns null when the table is empty or the query gives no
     * cursor. The getX indexes below follow the order of the projection array, so adding or moving
     * a column there shifts every index after it.
     */
    public RascunhoPedido consultarRascunhoPedido() {
        RascunhoPedido rascunhoPedido;
        Cursor cursor = getDataBase("ArgosPedidos.db3").query(TAB_RascunhoPedido,
                new String[]{COL_id, COL_numero, COL_dataInicio, COL_dataFim, COL_cliente, COL_vendedor, COL_tipoPedido, COL_prazo,
                        COL_formaPagamento, COL_tipoEntrega, COL_tabelaPreco, COL_valorTotal, COL_observacao, COL_descontoComercial,
                        COL_dataSaida, COL_latitude, COL_longitude, COL_justificativa, COL_endereco, COL_peso, COL_observacaoLogistica}
                , null, null, null, null, null);

        if (cursor != null && cursor.moveToNext()) {
            rascunhoPedido = new RascunhoPedido();
            rascunhoPedido.setId(cursor.getLong(0));
            rascunhoPedido.setNumero(cursor.getString(1));

            // A date is parsed only when its text is non-empty, so an unset date keeps the
            // entity's default.
            if (cursor.getString(2) != null && !cursor.getString(2).equals("")) {
                rascunhoPedido.setDataInicio(DataUtil.transformaDate(cursor.getString(2), "yyyy-MM-dd HH:mm:ss"));
            }

            if (cursor.getString(3) != null && !cursor.getString(3).equals("")) {
                rascunhoPedido.setDataFim(DataUtil.transformaDate(cursor.getString(3), "yyyy-MM-dd HH:mm:ss"));
            }

            rascunhoPedido.setCodigoCliente(cursor.getString(4));
            rascunhoPedido.setCodigoVendedor(cursor.getString(5));
            rascunhoPedido.setCodigoTipoPedido(cursor.getString(6));
            rascunhoPedido.setCodigoPrazo(cursor.getString(7));
            rascunhoPedido.setCodigoFormaPagamento(cursor.getString(8));
            rascunhoPedido.setCodigoTipoEntrega(cursor.getString(9));
            rascunhoPedido.setCodigoTabelaPreco(cursor.getString(10));

            // Unlike peso, valorTotal and descontoComercial reach bigDecimal with no empty check,
            // so these columns must hold parseable numeric text.
            BigDecimal valorTotal;
            valorTotal = bigDecimal(cursor.getString(11));

            rascunhoPedido.setValorTotal(valorTotal);
            rascunhoPedido.setObservacao(cursor.getString(12));

            BigDecimal descontoComercial;
            descontoComercial = bigDecimal(cursor.getString(13));

            rascunhoPedido.setDescontoComercial(descontoComercial);

            if (cursor.getString(14) != null && !cursor.getString(14).equals("")) {
                rascunhoPedido.setDataSaida(DataUtil.transformaDate(cursor.getString(14), "yyyy-MM-dd HH:mm:ss"));
            }

            rascunhoPedido.setLatitude(cursor.getString(15));
            rascunhoPedido.setLongitude(cursor.getString(16));
            rascunhoPedido.setJustificativa(cursor.getString(17));
            rascunhoPedido.setEndereco(cursor.getString(18));

            // An empty or blank weight leaves peso unset instead of reaching the BigDecimal
            // constructor.
            String peso = cursor.getString(19);
            if (peso != null && peso.trim().length() > 0) {
                rascunhoPedido.setPeso(bigDecimal(peso));
            }

            rascunhoPedido.setObservacaoLogistica(cursor.getString(20));
            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
            rascunhoPedido = null;
        }

        return rascunhoPedido;
    }

    /**
     * The result starts as SEM_PEDIDO and stays so when there is no row or when pedidoEnviado
     * reports the number as sent. A number accepted by pedidoNaoEnviado gives ALTERAR_PEDIDO, and
     * one that is neither not-sent nor sent gives NOVO_PEDIDO. pedidoNaoEnviado is checked first,
     * so it wins if both calls would be true.
     */
    public SituacaoRascunhoEnum retornaSituacaoRascunho() {
        SituacaoRascunhoEnum situacao = SituacaoRascunhoEnum.SEM_PEDIDO;

        Cursor cursor = getDataBase("ArgosPedidos.db3").query(TAB_RascunhoPedido, new String[]{COL_numero}, null, null, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String numero = cursor.getString(0);

                if (RepositorioPedido.instance().pedidoNaoEnviado(numero)) {
                    situacao = SituacaoRascunhoEnum.ALTERAR_PEDIDO;
                } else if (!RepositorioPedido.instance().pedidoEnviado(numero)) {
                    situacao = SituacaoRascunhoEnum.NOVO_PEDIDO;
                }
            }
            cursor.close();
        }

        return situacao;
    }

    /**
     * Replaces the client code on every row of the table.
     */
    public void alterarCliente(String clienteNumero) {
        ContentValues valores = new ContentValues();
        valores.put(COL_cliente, clienteNumero);
        comecarTransacao("ArgosPedidos.db3");
        getDataBase("ArgosPedidos.db3").update(TAB_RascunhoPedido, valores, null, null);
        finalizarTransacao("ArgosPedidos.db3");
    }

    /**
     * Writes the given total and commercial discount strings to every row exactly as passed.
     */
    public void atualizarValores(String valor, String descontoComercial) {
        ContentValues valores = new ContentValues();
        valores.put(COL_valorTotal, valor);
        valores.put(COL_descontoComercial, descontoComercial);
        comecarTransacao("ArgosPedidos.db3");
        getDataBase("ArgosPedidos.db3").update(TAB_RascunhoPedido, valores, null, null);
        finalizarTransacao("ArgosPedidos.db3");
    }

    /**
     * Returns null when the table is empty, the client code when there is exactly one row, and an
     * empty string when there are several, so callers can tell no draft apart from an ambiguous
     * one.
     */
    public String retornarClienteRascunho() {
        String resultado = null;

        SQLiteDatabase db = getDataBase("ArgosPedidos.db3");
        Cursor cursor = db.rawQuery("SELECT cliente FROM " + TAB_RascunhoPedido, null);

        if (cursor != null) {
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                resultado = cursor.getString(0);
            } else if (cursor.getCount() > 1) {
                resultado = "";
            }
            cursor.close();
        }

        return resultado;
    }

    /**
     * Returns the term only when exactly one row exists; zero rows and several rows both give
     * null.
     */
    public String retornarPrazoRascunho() {
        String resultado = null;

        SQLiteDatabase db = getDataBase("ArgosPedidos.db3");
        Cursor cursor = db.rawQuery("SELECT prazo FROM " + TAB_RascunhoPedido, null);

        if (cursor != null) {
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                resultado = cursor.getString(0);
            }
            cursor.close();
        }

        return resultado;
    }

    public void alterarPrazo(String prazo) {
        ContentValues valores = new ContentValues();
        valores.put(COL_prazo, prazo);
        comecarTransacao("ArgosPedidos.db3");
        getDataBase("ArgosPedidos.db3").update(TAB_RascunhoPedido, valores, null, null);
        finalizarTransacao("ArgosPedidos.db3");
    }

    /**
     * Unlike the two readers above, zero rows and several rows both return an empty string; null
     * comes back only when rawQuery yields no cursor.
     */
    public String retornarNumeroPedido() {
        String resultado = null;

        SQLiteDatabase db = getDataBase("ArgosPedidos.db3");
        Cursor cursor = db.rawQuery("SELECT numero FROM " + TAB_RascunhoPedido, null);

        if (cursor != null) {
            if (cursor.getCount() == 1 && cursor.moveToFirst()) {
                resultado = cursor.getString(0);
            } else {
                resultado = "";
            }

            cursor.close();
        }

        return resultado;
    }

    /**
     * Parses the text and cuts it to Util.casasDecimaisOperacao() decimal places with ROUND_DOWN,
     * which drops digits toward zero. With 2 places, "12.3456" becomes 12.34 and "-1.239" becomes
     * -1.23. Null or non-numeric text makes the constructor throw.
     */
    private static BigDecimal bigDecimal(String valor) {
        return new BigDecimal(valor).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);
    }
}
