/*
 * Moves an order between the draft tables (RascunhoPedido and its Itens, Imagem and Inventario
 * tables) and the stored order tables in ArgosPedidos.db3, and reprices draft lines. The usual
 * round trip is: copiarPedidoRascunho loads a stored order into the draft,
 * atualizarRepeticaoPrecos reprices and rewrites the draft lines and totals, and
 * salvarRascunhoParaPedido copies the draft back into the Pedido tables and empties the draft. The
 * draft tables are the shared state; most updates to them carry no WHERE clause, so they act on
 * every draft row at once. Product data lives in Argos.db3, which is attached under the alias
 * "attached" and detached in a finally block.
 */
package raldetec.argos.bd;

import android.database.Cursor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mob10.android.framework.bd.Repositorio;
import mob10.android.framework.util.DataUtil;

import raldetec.argos.entity.RascunhoPedidoItem;
import raldetec.argos.entity.dominio.RepetirPrecoEnum;
import raldetec.argos.util.Parametros;
import raldetec.argos.util.Util;

/**
 * Singleton repository whose methods all work on the database named "ArgosPedidos.db3" through the
 * inherited getDataBase, comecarTransacao and finalizarTransacao helpers.
 */
public class RepositorioOperacoesPedido extends Repositorio {

    /**
     * Column list shared by Pedido, PedidoTudo and RascunhoPedido, so INSERT ... SELECT can copy a
     * header between them column by column; _id is left out so each table keeps its own keys.
     */
    public static final String colunasPedido = " numero, dataInicio, dataFim, cliente, vendedor, tipoPedido, prazo, formaPagamento, observacao, tabelaPreco, descontoComercial, valorTotal, tipoEntrega, dataSaida, latitude, longitude, justificativa, segurado, enderecoGps, agendado, peso, UUID, observacaoLogistica ";

    /**
     * Item columns shared by PedidoItens, HistoricoPedidoItens and RascunhoPedidoItens; _id is
     * excluded so copied rows get new keys in the target table.
     */
    public static final String colunasPedidoItens = " pedido, produto, apresentacao, quantidade, preco, precoTabela, desconto, descontoAdicional, precoReferencia, tabelaPreco, peso, UUID, campanha ";

    /**
     * Image and inventory column lists, both keyed to their order through the pedido column, which
     * holds the order number.
     */
    public static final String colunasPedidoImagem = " pedido, data, imagem, latitude, longitude ";

    public static final String colunasPedidoInventario = " pedido, data, valor, latitude, longitude ";

    /**
     * Created on the first call to instance() and reused for the rest of the process.
     */
    private static RepositorioOperacoesPedido instanciaRepositorio = null;

    /**
     * Returns the single shared repository, creating it on first use.
     */
    public static RepositorioOperacoesPedido instance() {
        if (instanciaRepositorio == null) {
            instanciaRepositorio = new RepositorioOperacoesPedido();
        }
        return instanciaRepositorio;
    }

    /**
     * Promotes the current draft to a stored order and returns its number, or null when a new
     * number cannot be obtained. The number is checked and replaced if needed, any stored order
     * with the same number is deleted first, then the header, lines, images and inventory are
     * copied and the draft is cleared.
     */
    public String salvarRascunhoParaPedido() {
        String NumeroPedido = null;
        // Only the first draft row is read; the segurado column is selected but not used.
        Cursor cursor = getDataBase("ArgosPedidos.db3").rawQuery("SELECT numero, segurado FROM RascunhoPedido", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                NumeroPedido = cursor.getString(0);
            }
            cursor.close();
        }

        // A draft number is rejected when it is null, shorter than 8 characters after trimming, or
        // not parseable as an int. For example "123" fails the length test, "ABCDEFGH" fails the
        // parse, and "9999999999" also fails the parse because it exceeds the int range.
        boolean erro = false;
        if (NumeroPedido == null) {
            erro = true;
        } else if (NumeroPedido.trim().length() < 8) {
            erro = true;
        } else {
            try {
                Integer.valueOf(NumeroPedido);
            } catch (Throwable e) {
                erro = true;
            }
        }

        // A rejected number is replaced with the seller's next order number, and the draft is
        // updated so the WHERE numero = ? filters below match it.
        if (erro) {
            String codigoVendedor = RepositorioVendedor.instance().consultarCodigoVendedor();
            NumeroPedido = RepositorioPedido.instance().consultarProximoNumeroPedido(codigoVendedor);
            RepositorioRascunhoPedido.instance().atualizarNumeroRascunhoPedido(NumeroPedido);
        }

        // An order already stored under this number is deleted so the draft replaces it instead of
        // producing a duplicate.
        int pedidosComNumeroIgual = RepositorioPedido.instance().retornaIdPedido(NumeroPedido);
        if (pedidosComNumeroIgual > 0) {
            excluirPedido(NumeroPedido);
        } else {
            // With no stored order but a number already marked as sent, the draft is renumbered; a
            // null from ajustarRascunho means no new number was available, and nothing is saved.
            boolean enviado = RepositorioPedido.instance().pedidoEnviado(NumeroPedido);

            if (enviado) {
                NumeroPedido = ajustarRascunho();
                if (NumeroPedido == null) {
                    return null;
                }
            }
        }

        // The header gets an explicit _id one higher than the current maximum; for example, a
        // maximum of 41 gives 42.
        int id = RepositorioPedido.instance().retornaMaiorIdPedidos() + 1;

        // Drops child rows whose order no longer exists, so the copies below do not sit next to
        // leftovers from deleted orders.
        excluirReferenciasInvalidasPedidos();

        //inserir_rascunho_pedido
        String sql = "INSERT INTO Pedido (" +
                "_id, " +
                "numero, dataInicio, dataFim, cliente, vendedor, tipoPedido, prazo, formaPagamento, observacao, tabelaPreco, descontoComercial, valorTotal, tipoEntrega, dataSaida, latitude, longitude, justificativa, segurado, enderecoGps, agendado, peso, UUID, observacaoLogistica " +
                ") SELECT " + id + ", numero, dataInicio, dataFim, cliente, vendedor, tipoPedido, prazo, formaPagamento, observacao, tabelaPreco, descontoComercial, valorTotal, tipoEntrega, dataSaida, latitude, longitude, justificativa, segurado, enderecoGps, agendado, peso, UUID, observacaoLogistica " +
                " FROM RascunhoPedido" +
                " WHERE numero = ?";
        // Each INSERT runs in its own transaction, so a failure part-way leaves the header stored
        // without all of its lines.
        comecarTransacao("ArgosPedidos.db3");
        getDataBase("ArgosPedidos.db3").execSQL(sql, new String[]{NumeroPedido});
        finalizarTransacao("ArgosPedidos.db3");

        //itens
        sql = "INSERT INTO PedidoItens (" + colunasPedidoItens + ")" +
                " SELECT DISTINCT " + colunasPedidoItens +
                " FROM RascunhoPedidoItens" +
                " WHERE pedido = ?" +
                " ORDER BY _id";
        // DISTINCT over the item columns merges draft lines that are identical in every copied
        // column into one stored line.
        comecarTransacao("ArgosPedidos.db3");
        getDataBase("ArgosPedidos.db3").execSQL(sql, new String[]{NumeroPedido});
        finalizarTransacao("ArgosPedidos.db3");

        //imagens
        sql = "INSERT INTO PedidoImagem (" + colunasPedidoImagem + ")" +
                " SELECT DISTINCT " + colunasPedidoImagem +
                " FROM RascunhoPedidoImagem" +
                " WHERE pedido = ?";
        // Images and inventory are copied the same way, matched on the draft number.
        comecarTransacao("ArgosPedidos.db3");
        getDataBase("ArgosPedidos.db3").execSQL(sql, new String[]{NumeroPedido});
        finalizarTransacao("ArgosPedidos.db3");

        sql = "INSERT INTO PedidoInventario (" + colunasPedidoInventario + ")" +
                " SELECT DISTINCT " + colunasPedidoInventario +
                " FROM RascunhoPedidoInventario" +
                " WHERE pedido = ?";
        comecarTransacao("ArgosPedidos.db3");
        getDataBase("ArgosPedidos.db3").execSQL(sql, new String[]{NumeroPedido});
        finalizarTransacao("ArgosPedidos.db3");

        //Limpar rascunho
        excluirRascunho();

        // The draft tables are empty at this point; the returned number is the one the stored
        // order now has.
        return NumeroPedido;
    }

    /**
     * Renumbers the draft with a fresh seller number, keeping only the draft with the highest _id
     * and deleting rows of every other draft number from all four tables. Returns the new number,
     * or null when none could be obtained, in which case the draft is left untouched.
     */
    private String ajustarRascunho() {
        String codigoVendedor = RepositorioVendedor.instance().consultarCodigoVendedor();
        String NumeroPedido = RepositorioPedido.instance().consultarProximoNumeroPedido(codigoVendedor);

        if (NumeroPedido != null) {
            // ORDER BY _id DESC makes moveToFirst land on the most recently inserted draft header.
            Cursor cursor = getDataBase("ArgosPedidos.db3")
                    .rawQuery("SELECT numero FROM RascunhoPedido ORDER BY _id DESC", null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String numero = cursor.getString(0);

                    // The deletes must run before the renumbering below; the UPDATEs have no
                    // filter and would otherwise merge other drafts' rows under the new number.
                    comecarTransacao("ArgosPedidos.db3");
                    getDataBase("ArgosPedidos.db3").execSQL(
                            "DELETE FROM RascunhoPedido WHERE numero <> ?", new String[]{numero});
                    finalizarTransacao("ArgosPedidos.db3");

                    comecarTransacao("ArgosPedidos.db3");
                    getDataBase("ArgosPedidos.db3").execSQL(
                            "DELETE FROM RascunhoPedidoItens WHERE pedido <> ?", new String[]{numero});
                    finalizarTransacao("ArgosPedidos.db3");

                    comecarTransacao("ArgosPedidos.db3");
                    getDataBase("ArgosPedidos.db3").execSQL(
                            "DELETE FROM RascunhoPedidoImagem WHERE pedido <> ?", new String[]{numero});
                    finalizarTransacao("ArgosPedidos.db3");

                    comecarTransacao("ArgosPedidos.db3");
                    getDataBase("ArgosPedidos.db3").execSQL(
                            "DELETE FROM RascunhoPedidoInventario WHERE pedido <> ?", new String[]{numero});
                    finalizarTransacao("ArgosPedidos.db3");

                    comecarTransacao("ArgosPedidos.db3");
                    getDataBase("ArgosPedidos.db3").execSQL(
                            "UPDATE RascunhoPedido SET numero = ?", new String[]{NumeroPedido});
                    finalizarTransacao("ArgosPedidos.db3");

                    comecarTransacao("ArgosPedidos.db3");
                    getDataBase("ArgosPedidos.db3").execSQL(
                            "UPDATE RascunhoPedidoItens SET pedido = ?", new String[]{NumeroPedido});
                    finalizarTransacao("ArgosPedidos.db3");

                    comecarTransacao("ArgosPedidos.db3");
                    getDataBase("ArgosPedidos.db3").execSQL(
                            "UPDATE RascunhoPedidoImagem SET pedido = ?", new String[]{NumeroPedido});
                    finalizarTransacao("ArgosPedidos.db3");

                    comecarTransacao("ArgosPedidos.db3");
                    getDataBase("ArgosPedidos.db3").execSQL(
                            "UPDATE RascunhoPedidoInventario SET pedido = ?", new String[]{NumeroPedido});
                    finalizarTransacao("ArgosPedidos.db3");
                }
                cursor.close();
            }
        }
        // When RascunhoPedido has no rows, the new number is still returned even though nothing
        // was renumbered.
        return NumeroPedido;
    }

    /**
     * Gives every row in all four draft tables the supplied number; no WHERE clause is used, so
     * the draft is assumed to hold a single order.
     */
    private void atualizarNumeroPedidoRascunho(String NumeroPedido) {
        comecarTransacao("ArgosPedidos.db3");
        getDataBase("ArgosPedidos.db3").execSQL(
                "UPDATE RascunhoPedido SET numero = ?", new String[]{NumeroPedido});
        finalizarTransacao("ArgosPedidos.db3");

        comecarTransacao("ArgosPedidos.db3");
        getDataBase("ArgosPedidos.db3").execSQL(
                "UPDATE RascunhoPedidoItens SET pedido = ?", new String[]{NumeroPedido});
        finalizarTransacao("ArgosPedidos.db3");

        comecarTransacao("ArgosPedidos.db3");
        getDataBase("ArgosPedidos.db3").execSQL(
                "UPDATE RascunhoPedidoImagem SET pedido = ?", new String[]{NumeroPedido});
        finalizarTransacao("ArgosPedidos.db3");

        comecarTransacao("ArgosPedidos.db3");
        getDataBase("ArgosPedidos.db3").execSQL(
                "UPDATE RascunhoPedidoInventario SET pedido = ?", new String[]{NumeroPedido});
        finalizarTransacao("ArgosPedidos.db3");
    }

    /**
     * Replaces the draft with a copy of the stored order: the header from PedidoTudo, the lines
     * from PedidoItens and HistoricoPedidoItens, the inventory, and the images only when
     * copiarImagens is true.
     */
    public void copiarPedidoRascunho(String NumeroPedido, boolean copiarImagens) {
        excluirRascunho();

        try {
            // Argos.db3 is attached as "attached" so the line copies can filter on
            // attached.produto; the detach in finally runs on both success and failure.
            attach("ArgosPedidos.db3", "Argos.db3", "/data/data/raldetec.argos/databases/");

            // All copies share one transaction, unlike most other methods here, so the draft is
            // filled as a whole or not at all.
            comecarTransacao("ArgosPedidos.db3");

            String sql = "INSERT INTO RascunhoPedido ("
                    + colunasPedido
                    + ")"
                    + " SELECT " + colunasPedido
                    + " FROM PedidoTudo WHERE numero = ?";
            // The header is read from PedidoTudo, while the lines come from PedidoItens and
            // HistoricoPedidoItens, so an order found in either line table is copied.
            getDataBase("ArgosPedidos.db3").execSQL(sql, new String[]{NumeroPedido});

            //Somente os produtos existentes no cadastro atual
            sql = "INSERT INTO RascunhoPedidoItens ("
                    + colunasPedidoItens
                    + ")"
                    + " SELECT " + colunasPedidoItens
                    + " FROM PedidoItens WHERE"
                    + " \tpedido = ? AND"
                    + " \tproduto IN (SELECT codigo FROM attached.produto)"
                    + " ORDER BY _id";

            // Lines whose product is no longer in attached.produto are skipped, so the draft holds
            // only products that still exist.
            getDataBase("ArgosPedidos.db3").execSQL(sql, new String[]{NumeroPedido});

            sql = "INSERT INTO RascunhoPedidoItens ("
                    + colunasPedidoItens
                    + ")"
                    + " SELECT " + colunasPedidoItens
                    + " FROM HistoricoPedidoItens WHERE"
                    + " \tpedido = ? AND"
                    + " \tproduto IN (SELECT codigo FROM attached.produto)"
                    + " ORDER BY _id";

            // An order's lines can come from both tables; when the same number appears in each,
            // both sets are appended.
            getDataBase("ArgosPedidos.db3").execSQL(sql, new String[]{NumeroPedido});

            // Images are skipped when repeating an order and copied when an order is rewritten in
            // place.
            if (copiarImagens) {
                sql = "INSERT INTO RascunhoPedidoImagem ("
                        + colunasPedidoImagem
                        + ")"
                        + " SELECT " + colunasPedidoImagem
                        + " FROM PedidoImagem WHERE"
                        + " \tpedido = ? ";
                getDataBase("ArgosPedidos.db3").execSQL(sql, new String[]{NumeroPedido});
            }

            sql = "INSERT INTO RascunhoPedidoInventario ("
                    + colunasPedidoInventario
                    + ")"
                    + " SELECT " + colunasPedidoInventario
                    + " FROM PedidoInventario WHERE"
                    + " \tpedido = ? ";
            getDataBase("ArgosPedidos.db3").execSQL(sql, new String[]{NumeroPedido});

            finalizarTransacao("ArgosPedidos.db3");
        } catch (Throwable e) {
            // On any error the transaction is ended directly instead of through
            // finalizarTransacao, and the exception is not rethrown.
            getDataBase("ArgosPedidos.db3").endTransaction();
        } finally {
            detach("ArgosPedidos.db3");
        }
    }

    /**
     * Starts a new order from a stored one: copies it without images, assigns a fresh number,
     * start date and UUIDs, removes products that are no longer priced, and reprices lines
     * according to rpe. Returns the quoted, comma-separated codes of the removed products, or null
     * when none were removed.
     */
    public String repetirPedidoRascunho(String NumeroPedido, RepetirPrecoEnum rpe, String codigoTabelaPreco, String UF) {

        copiarPedidoRascunho(NumeroPedido, false);

        // A null seller code is passed here, unlike salvarRascunhoParaPedido, which looks up the
        // seller code first.
        String novoNumero = RepositorioPedido.instance().consultarProximoNumeroPedido(null);
        atualizarNumeroPedidoRascunho(novoNumero);

        // The start date is set to the current time in "yyyy-MM-dd HH:mm:ss" form, and the header
        // UUID is derived from the new number so it differs from the source order's.
        comecarTransacao("ArgosPedidos.db3");
        getDataBase("ArgosPedidos.db3").execSQL(
                "UPDATE RascunhoPedido SET dataInicio = ?, UUID = ? ",
                new String[]{
                        DataUtil.formataData(new Date(), "yyyy-MM-dd HH:mm:ss"),
                        Util.retornaUUID(novoNumero)});
        finalizarTransacao("ArgosPedidos.db3");

        // Removal runs before repricing so atualizarRepeticaoPrecos only looks up products that
        // are still in a price list.
        String codigosExcluidos = excluirProdutosInexistentesRascunho();
        // The converted table number may fall outside 1 to 6; atualizarRepeticaoPrecos falls back
        // to table 1 in that case.
        int tabelaPreco = RepositorioTabelaPreco.instance().formatarCodigoTabelaPreco(codigoTabelaPreco);

        atualizarRepeticaoPrecos(rpe, tabelaPreco, UF);

        // Lines are re-read after repricing because atualizarRepeticaoPrecos deletes and reinserts
        // them, which changes their _id values.
        Cursor cursorRascunhoPedidoItens = RepositorioRascunhoPedidoItens.instance().listarItensRascunhoPedido();
        if (cursorRascunhoPedidoItens != null) {
            String _idPedidoItem;

            comecarTransacao("ArgosPedidos.db3");
            while (cursorRascunhoPedidoItens.moveToNext()) {
                // Column 0 is the line _id; because it is read with getInt, only a number is
                // concatenated into the UPDATE.
                _idPedidoItem = String.valueOf(cursorRascunhoPedidoItens.getInt(0));
                getDataBase("ArgosPedidos.db3").execSQL(
                        "UPDATE RascunhoPedidoItens SET UUID = ? WHERE _id = " + _idPedidoItem,
                        new String[]{Util.retornaUUID(novoNumero)});
            }
            finalizarTransacao("ArgosPedidos.db3");
            cursorRascunhoPedidoItens.close();
        }

        // Example return value: "'10','20'" when products 10 and 20 were dropped.
        return codigosExcluidos;
    }

    /**
     * Deletes every draft row, child tables first and the header last.
     */
    public void excluirRascunho() {
        comecarTransacao("ArgosPedidos.db3");
        getDataBase("ArgosPedidos.db3").execSQL("DELETE FROM RascunhoPedidoImagem");
        finalizarTransacao("ArgosPedidos.db3");

        comecarTransacao("ArgosPedidos.db3");
        getDataBase("ArgosPedidos.db3").execSQL("DELETE FROM RascunhoPedidoInventario");
        finalizarTransacao("ArgosPedidos.db3");

        comecarTransacao("ArgosPedidos.db3");
        getDataBase("ArgosPedidos.db3").execSQL("DELETE FROM RascunhoPedidoItens");
        finalizarTransacao("ArgosPedidos.db3");

        comecarTransacao("ArgosPedidos.db3");
        getDataBase("ArgosPedidos.db3").execSQL("DELETE FROM RascunhoPedido");
        finalizarTransacao("ArgosPedidos.db3");
    }

    /**
     * Deletes one stored order by number, removing images, inventory and lines before the header.
     */
    public void excluirPedido(String NumeroPedido) {
        comecarTransacao("ArgosPedidos.db3");
        getDataBase("ArgosPedidos.db3").execSQL("DELETE FROM PedidoImagem WHERE pedido = ?", new String[]{NumeroPedido});
        finalizarTransacao("ArgosPedidos.db3");

        comecarTransacao("ArgosPedidos.db3");
        getDataBase("ArgosPedidos.db3").execSQL("DELETE FROM PedidoInventario WHERE pedido = ?", new String[]{NumeroPedido});
        finalizarTransacao("ArgosPedidos.db3");

        comecarTransacao("ArgosPedidos.db3");
        getDataBase("ArgosPedidos.db3").execSQL("DELETE FROM PedidoItens WHERE pedido = ?", new String[]{NumeroPedido});
        finalizarTransacao("ArgosPedidos.db3");

        comecarTransacao("ArgosPedidos.db3");
        getDataBase("ArgosPedidos.db3").execSQL("DELETE FROM Pedido WHERE numero = ?", new String[]{NumeroPedido});
        finalizarTransacao("ArgosPedidos.db3");
    }

    /**
     * Deletes draft lines whose product has no row in attached.ProdutoListaTabela and returns
     * their codes as a quoted list such as "'10','20'", or null when every product is listed.
     */
    public String excluirProdutosInexistentesRascunho() {
        String produtos = null;
        try {
            attach("ArgosPedidos.db3", "Argos.db3", "/data/data/raldetec.argos/databases/");

            // Argos.db3 must be attached only for this query; the DELETE below uses only the draft
            // table, so it runs after detaching.
            Cursor rawQuery = getDataBase("ArgosPedidos.db3").rawQuery("SELECT produto FROM RascunhoPedidoItens WHERE produto NOT IN (SELECT produto FROM attached.ProdutoListaTabela)", null);

            if (rawQuery != null) {
                while (rawQuery.moveToNext()) {

                    // Each code is wrapped in single quotes and joined with commas; a product on
                    // two lines appears twice, which the IN clause tolerates.
                    if (produtos == null) {
                        produtos = "'" + rawQuery.getString(0) + "'";
                    } else {
                        produtos += ",";
                        produtos = produtos + "'" + rawQuery.getString(0) + "'";
                    }
                }
                rawQuery.close();
            }

        } finally {
            detach("ArgosPedidos.db3");
        }

        if (produtos != null) {
            // The codes are concatenated into the SQL text rather than bound, and this DELETE runs
            // outside any comecarTransacao pair.
            getDataBase("ArgosPedidos.db3").execSQL("DELETE FROM RascunhoPedidoItens WHERE produto IN (" + produtos + ")");
        }
        return produtos;
    }

    /**
     * Reprices every stored order with segurado = 1 by loading it into the draft, repricing with
     * the customer's state, and saving it back under the draft's number.
     */
    public void atualizarPrecosPedidos() {
        // Orders whose customer has no row in the customer lookup are skipped and keep their
        // prices.
        Cursor rawQuery = getDataBase("ArgosPedidos.db3").rawQuery(
                "SELECT numero, tabelaPreco, cliente FROM pedido WHERE segurado = 1", null);
        if (rawQuery != null) {
            String numeroPedido;
            int tabelaPreco;
            String codigoCliente;
            String UFCliente;

            while (rawQuery.moveToNext()) {
                numeroPedido = rawQuery.getString(0);

                tabelaPreco = RepositorioTabelaPreco.instance().formatarCodigoTabelaPreco(rawQuery.getString(1));
                codigoCliente = rawQuery.getString(2);

                Cursor cursorCliente = RepositorioCliente.instance().retornarClientePeloCodigo(codigoCliente, RepositorioCliente.COL_UF);
                if (cursorCliente != null) {
                    if (cursorCliente.moveToFirst()) {
                        UFCliente = cursorCliente.getString(0);

                        // Images are copied as well, because salvarRascunhoParaPedido replaces the
                        // stored order and would otherwise drop them.
                        copiarPedidoRascunho(numeroPedido, true);

                        // With unified discounts the line price is kept and the discount is
                        // recalculated; otherwise TUDO refreshes only table prices, reference
                        // prices and weights.
                        if (Parametros.Pedido_UnificarDesconto) {
                            atualizarRepeticaoPrecos(RepetirPrecoEnum.REPETIR_PRECO, tabelaPreco, UFCliente);
                        } else {
                            atualizarRepeticaoPrecos(RepetirPrecoEnum.TUDO, tabelaPreco, UFCliente);
                        }

                        // Any order already stored under the same number is deleted by
                        // salvarRascunhoParaPedido before the draft is inserted, so each order is
                        // rewritten in place.
                        salvarRascunhoParaPedido();
                    }
                    cursorCliente.close();
                }
            }

            rawQuery.close();
        }
    }

    /**
     * Refreshes every draft line from the product price list for the given table and state,
     * applies the rule chosen by rpe, rewrites all draft lines, and stores the new total and
     * commercial discount on the draft header.
     */
    private void atualizarRepeticaoPrecos(RepetirPrecoEnum rpe, int tabelaPreco, String UFCliente) {

        // Table numbers outside 1 to 6 fall back to table 1; for example, 0 or 7 both become 1.
        if (tabelaPreco < 1 || tabelaPreco > 6) {
            tabelaPreco = 1;
        }

        RascunhoPedidoItem item;
        List<RascunhoPedidoItem> itensClassificados = new ArrayList<RascunhoPedidoItem>();

        // Cursor columns used: 1 order, 2 product, 3 presentation, 4 quantity, 5 price, 6
        // discount, 7 table price, 8 reference price, 9 table, 10 weight, 11 UUID.
        Cursor cursorRascunhoPedidoItens = RepositorioRascunhoPedidoItens.instance().listarItensRascunhoPedido();
        String codigoProdutos = "";
        if (cursorRascunhoPedidoItens != null) {
            while (cursorRascunhoPedidoItens.moveToNext()) {
                item = new RascunhoPedidoItem();
                item.setNumeroPedido(cursorRascunhoPedidoItens.getString(1));
                item.setApresentacao(cursorRascunhoPedidoItens.getString(3));
                item.setCodigoProduto(cursorRascunhoPedidoItens.getString(2));
                item.setQuantidade(bigDecimal(cursorRascunhoPedidoItens.getString(4)));

                item.setPreco(bigDecimal(cursorRascunhoPedidoItens.getString(5)));

                // With QUANTIDADE the old discount is discarded, so the quantity rules below start
                // from zero.
                if (rpe == RepetirPrecoEnum.QUANTIDADE) {
                    item.setDesconto(bigDecimal("0"));
                } else {
                    item.setDesconto(bigDecimal(cursorRascunhoPedidoItens.getString(6)));
                }

                item.setPrecoTabela(bigDecimal(cursorRascunhoPedidoItens.getString(7)));
                item.setPrecoReferencia(bigDecimal(cursorRascunhoPedidoItens.getString(8)));
                item.setTabelaPreco(cursorRascunhoPedidoItens.getInt(9));

                // An empty or unparseable weight is ignored and the line keeps the default weight
                // of RascunhoPedidoItem.
                try {
                    if (cursorRascunhoPedidoItens.getString(10) != null && cursorRascunhoPedidoItens.getString(10).length() > 0) {
                        item.setPeso(bigDecimal(cursorRascunhoPedidoItens.getString(10)));
                    }
                } catch (Throwable t) {
                }
                item.setUUID(cursorRascunhoPedidoItens.getString(11));

                // Builds the quoted, comma-separated code list, such as "'10','20'", that
                // retornarProdutosPelosCodigos receives.
                if (codigoProdutos.length() > 0) {
                    codigoProdutos += ",";
                }
                codigoProdutos += "'" + item.getCodigoProduto() + "'";

                // Every draft line is kept in read order, so lines that share a product are
                // repriced and reinserted apart.
                itensClassificados.add(item);

            }
            cursorRascunhoPedidoItens.close();
        }

        // Product rows are read in columns: 1 code, 4 table price, 6 minimum quantity, 7 quantity
        // discount, 8 maximum discount, 9 reference price, 10 presentation, 11 weight.
        Cursor cursorProduto = RepositorioProduto.instance().retornarProdutosPelosCodigos(codigoProdutos, UFCliente, tabelaPreco);
        if (cursorProduto != null) {
            BigDecimal precoTabela;
            BigDecimal quantidadeMinimaDesconto;
            BigDecimal descontoQuantidade;
            BigDecimal descontoMaximo;
            BigDecimal precoReferencia;

            // Each product row is compared with every draft line before the next row is read.
            int indiceItem = itensClassificados.size();
            // indiceItem starts equal to the list size, so the first pass calls moveToNext; with
            // three lines it then checks indices 0, 1 and 2 against that row, and reaching 3
            // triggers the next moveToNext. An empty list skips the loop entirely.
            while (!itensClassificados.isEmpty() && (indiceItem < itensClassificados.size() || cursorProduto.moveToNext())) {
                if (indiceItem == itensClassificados.size()) {
                    indiceItem = 0;
                }
                item = itensClassificados.get(indiceItem++);
                // A line takes values only from a row with the same product code and the same
                // presentation; lines with no such row keep their old prices.
                if (!cursorProduto.getString(1).equals(item.getCodigoProduto())) {
                    continue;
                }

                if (item.getApresentacao() != null && item.getApresentacao().equals(cursorProduto.getString(10))) {
                    precoTabela = bigDecimal(cursorProduto.getString(4));
                    // new BigDecimal throws on an empty string, which is why a blank minimum
                    // quantity needs this fallback to zero.
                    try {
                        quantidadeMinimaDesconto = bigDecimal(cursorProduto.getString(6));
                    } catch (Exception e) {
                        //Se a quantidade minima de desconto estiver vazia setar igual a zero.
                        quantidadeMinimaDesconto = BigDecimal.ZERO.abs();
                    }
                    descontoQuantidade = bigDecimal(cursorProduto.getString(7));
                    descontoMaximo = bigDecimal(cursorProduto.getString(8));
                    precoReferencia = bigDecimal(cursorProduto.getString(9));

                    // Reference price and table price are always refreshed, whatever rpe is; TUDO
                    // changes nothing else.
                    item.setPrecoReferencia(precoReferencia);
                    item.setPrecoTabela(precoTabela);

                    // A blank or unparseable product weight keeps the weight read from the draft
                    // line.
                    try {
                        if (cursorProduto.getString(11) != null && cursorProduto.getString(11).length() > 0) {
                            item.setPeso(bigDecimal(cursorProduto.getString(11)));
                        }
                    } catch (Throwable t) {
                    }

                    bigDecimal("0").divide(precoTabela);

                    if (rpe != RepetirPrecoEnum.TUDO) {

                        // With unified discounts, REPETIR_DESCONTO keeps the discount and derives
                        // the price from the new table price, while REPETIR_PRECO keeps the price
                        // and derives the discount.
                        if (Parametros.Pedido_UnificarDesconto) {

                            if (rpe == RepetirPrecoEnum.REPETIR_DESCONTO) {
                                //O preço é obtido pelo novo preco de tabela e o desconto atual
                                item.setPreco(Util.calcularPreco(item.getPrecoTabela(), item.getDesconto()));
                            } else if (rpe == RepetirPrecoEnum.REPETIR_PRECO) {
                                //O desconto é reajustado de acordo com o novo preco de tabela
                                item.setDesconto(Util.calcularDesconto(item.getPrecoTabela(), item.getPreco()));
                            } else if (rpe == RepetirPrecoEnum.QUANTIDADE) {

                                // The discount is raised, never lowered: first to the maximum
                                // discount, then to the quantity discount when the quantity
                                // reaches the minimum. Example: discount 0, maximum 5, quantity
                                // discount 8, minimum 10, quantity 12 gives 5, then 8.
                                if (descontoMaximo.compareTo(item.getDesconto()) == 1) {
                                    item.setDesconto(descontoMaximo);
                                }
                                if (quantidadeMinimaDesconto.compareTo(item.getQuantidade()) <= 0) {
                                    if (descontoQuantidade.compareTo(item.getDesconto()) == 1) {
                                        item.setDesconto(descontoQuantidade);
                                    }
                                }
                                item.setPreco(Util.calcularPreco(item.getPrecoTabela(), item.getDesconto()));
                            }
                        } else {

                            // Without unified discounts, REPETIR_DESCONTO resets the price to the
                            // new table price and keeps the stored discount, while REPETIR_PRECO
                            // keeps the price and clears the discount.
                            if (rpe == RepetirPrecoEnum.REPETIR_DESCONTO) {
                                item.setPreco(item.getPrecoTabela());
                            } else if (rpe == RepetirPrecoEnum.REPETIR_PRECO) {
                                item.setDesconto(bigDecimal("0"));
                            } else if (rpe == RepetirPrecoEnum.QUANTIDADE) {

                                // Same raising rule as the unified branch; a compareTo result of 1
                                // and a result greater than 0 mean the same thing here.
                                if (descontoMaximo.compareTo(item.getDesconto()) == 1) {
                                    item.setDesconto(descontoMaximo);
                                }
                                if (quantidadeMinimaDesconto.compareTo(item.getQuantidade()) <= 0) {
                                    if (descontoQuantidade.compareTo(item.getDesconto()) > 0) {
                                        item.setDesconto(descontoQuantidade);
                                    }
                                }
                                item.setPreco(Util.calcularPreco(item.getPrecoTabela(), item.getDesconto()));
                            }
                        }
                    }
                }
            }

            cursorProduto.close();
        }

        // Old draft lines are removed and the repriced list is inserted in the original read
        // order, so lines get new _id values.
        RepositorioRascunhoPedidoItens.instance().excluirRascunhoPedidoItem();

        String codigoCliente = RepositorioRascunhoPedido.instance().retornarClienteRascunho();
        String prazo = RepositorioRascunhoPedido.instance().retornarPrazoRascunho();
        // The commercial discount depends on the draft's customer and payment term.
        BigDecimal descontoComercial = bigDecimal(RepositorioPrazo.instance().consultarDescontoComercialCliente(codigoCliente, prazo));
        BigDecimal valorTotal = bigDecimal("0");

        for (RascunhoPedidoItem itemFinal : itensClassificados) {

            // When the commercial discount is shown per line, it is folded into each table price,
            // and QUANTIDADE lines also take that reduced price as their price.
            if (Parametros.Pedido_ApresentarDescontoComercialPorItem) {
                itemFinal.setPrecoTabela(calcularPrecoComDescontoComercialPorItem(itemFinal.getPrecoTabela(), descontoComercial).abs());
                if (rpe == RepetirPrecoEnum.QUANTIDADE) {
                    itemFinal.setPreco(itemFinal.getPrecoTabela());
                }
            }
            RepositorioRascunhoPedidoItens.instance().inserirRascunhoPedidoItem(itemFinal);

            // Each line total is price times quantity, truncated to the operation's decimal places
            // before being added. With two places, 10.00 times 3.00 adds 30.00.
            valorTotal = valorTotal.add(itemFinal.getPreco().multiply(bigDecimal("" + itemFinal.getQuantidade())).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN));
        }

        BigDecimal valorDescontoComercial = BigDecimal.ZERO;
        // Otherwise the discount comes off the order total. With two places, a total of 200.00 and
        // a discount of 5 give 1000.00 divided by 100, which is 10.00, leaving 190.00.
        if (!Parametros.Pedido_ApresentarDescontoComercialPorItem) {
            BigDecimal valor100 = bigDecimal("100");
            valorDescontoComercial = valorTotal.multiply(descontoComercial).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN).divide(valor100, Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);
            valorTotal = valorTotal.subtract(valorDescontoComercial);
        }
        // When the discount is applied per line, the header's discount value is stored as zero.
        RepositorioRascunhoPedido.instance().atualizarValores(valorTotal.toString(), valorDescontoComercial.toString());
    }

    /**
     * Parses a decimal, treating null as zero, and truncates it to casasDecimaisOperacao places;
     * with two places "12.349" becomes 12.34. An empty string throws NumberFormatException.
     */
    private static BigDecimal bigDecimal(String str) {
        if (str == null) {
            str = "0";
        }
        return new BigDecimal(str).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);
    }

    /**
     * Returns |preco| times (1 - |descontoComercial| / 100), rounded half up. With two places,
     * 50.00 and 10 give a factor of 0.90 and a result of 45.00; negative inputs are treated as
     * positive.
     */
    public BigDecimal calcularPrecoComDescontoComercialPorItem(BigDecimal preco, BigDecimal descontoComercial) {
        BigDecimal Um = new BigDecimal("1").setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_HALF_UP);
        BigDecimal Cem = new BigDecimal("100").setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_HALF_UP);
        // The division keeps twice the usual scale so small percentages are not lost before the
        // factor is rounded.
        return preco.abs()
                .setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_HALF_UP)
                .multiply(
                        Um.subtract(descontoComercial.abs()
                                .setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_HALF_UP)
                                .divide(Cem, Util.casasDecimaisOperacao() * 2, BigDecimal.ROUND_HALF_UP))
                                .setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_HALF_UP))
                .setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Lowers the additional discount on draft lines to descontoAdicional and recalculates their
     * price. Only lines whose current additional discount is higher than the new value change;
     * returns true when any line was updated.
     */
    public boolean retificarPrecosDescontoAdicional(BigDecimal descontoAdicional) {
        if (descontoAdicional == null) {
            descontoAdicional = BigDecimal.ZERO.abs();
        }

        boolean houveAlteracao = false;
        // Lines whose additional discount is NULL are never adjusted, including lines that an
        // earlier call cleared to zero.
        Cursor cursor = getDataBase("ArgosPedidos.db3")
                .rawQuery("SELECT _id, produto, apresentacao, quantidade, preco, precoTabela,"
                        + " \tdesconto, descontoAdicional FROM RascunhoPedidoItens WHERE"
                        + " \tdescontoAdicional IS NOT NULL"
                        + " ORDER BY _id ", null);
        if (cursor != null) {
            String _id;
            BigDecimal preco;
            BigDecimal precoTabela;
            BigDecimal descontoAdicionalAtual;
            BigDecimal novoDesconto;
            String descontoAdicionalStr;

            while (cursor.moveToNext()) {
                _id = cursor.getString(0);

                preco = bigDecimal(cursor.getString(4));
                precoTabela = bigDecimal(cursor.getString(5));
                descontoAdicionalAtual = bigDecimal(cursor.getString(7));

                novoDesconto = bigDecimal(cursor.getString(6));

                // Lines whose additional discount is equal to or below the new value stay as they
                // are, so this method can only lower discounts.
                if (descontoAdicionalAtual.compareTo(descontoAdicional) > 0) {

                    if (Parametros.Pedido_UnificarDesconto) {
                        // The total discount swaps the old additional part for the new one.
                        // Example: discount 12, current additional 4, new value 1 gives 12 - 4 + 1
                        // = 9.
                        novoDesconto = novoDesconto.subtract(descontoAdicionalAtual).add(descontoAdicional);
                        preco = Util.calcularPreco(precoTabela, novoDesconto);
                    } else {
                        // Without unified discounts the price comes from the additional discount
                        // alone, and the stored discount column is written back unchanged.
                        preco = Util.calcularPreco(precoTabela, descontoAdicional);
                    }

                    // A zero discount is stored as NULL, which also excludes the line from later
                    // runs of the query above; compareTo ignores scale, so 0.00 counts as zero.
                    if (descontoAdicional.compareTo(BigDecimal.ZERO) == 0) {
                        descontoAdicionalStr = null;
                    } else {
                        descontoAdicionalStr = descontoAdicional.toString();
                    }

                    comecarTransacao("ArgosPedidos.db3");
                    getDataBase("ArgosPedidos.db3").execSQL(
                            "UPDATE RascunhoPedidoItens SET"
                                    + " \tpreco = ?,"
                                    + " \tdesconto = ?,"
                                    + " \tdescontoAdicional = ?"
                                    + " WHERE"
                                    + " \t_id = ? ",
                            new String[]{
                                    preco.toString(),
                                    novoDesconto.toString(),
                                    descontoAdicionalStr,
                                    _id
                            });
                    finalizarTransacao("ArgosPedidos.db3");

                    houveAlteracao = true;
                }
            }
            cursor.close();
        }

        return houveAlteracao;
    }

    /**
     * Deletes stored child rows whose order number is missing from Pedido; HistoricoPedidoItens
     * lines are checked against HistoricoPedido instead.
     */
    public void excluirReferenciasInvalidasPedidos() {
        comecarTransacao("ArgosPedidos.db3");
        getDataBase("ArgosPedidos.db3").execSQL("DELETE FROM PedidoImagem WHERE pedido NOT IN (SELECT numero FROM Pedido)");
        finalizarTransacao("ArgosPedidos.db3");

        comecarTransacao("ArgosPedidos.db3");
        getDataBase("ArgosPedidos.db3").execSQL("DELETE FROM PedidoInventario WHERE pedido NOT IN (SELECT numero FROM Pedido)");
        finalizarTransacao("ArgosPedidos.db3");

        comecarTransacao("ArgosPedidos.db3");
        getDataBase("ArgosPedidos.db3").execSQL("DELETE FROM PedidoItens WHERE pedido NOT IN (SELECT numero FROM Pedido)");
        finalizarTransacao("ArgosPedidos.db3");

        comecarTransacao("ArgosPedidos.db3");
        getDataBase("ArgosPedidos.db3").execSQL("DELETE FROM HistoricoPedidoItens WHERE pedido NOT IN (SELECT numero FROM HistoricoPedido)");
        finalizarTransacao("ArgosPedidos.db3");
    }

    /**
     * Resets every draft line to zero discount, with its table price reduced by descontoComercial
     * percent and its price recalculated from that. If any line's product cannot be found, the
     * loop stops, the whole transaction is rolled back, and false is returned.
     */
    public boolean retificarPrecosDescontoComercialPorItem(String UF, BigDecimal descontoComercial) {

        boolean executado = true;
        Cursor cursor = getDataBase("ArgosPedidos.db3")
                .rawQuery("SELECT _id, produto, apresentacao, quantidade, preco, precoTabela,"
                        + " \tdesconto, tabelaPreco FROM RascunhoPedidoItens"
                        + " ORDER BY _id ", null);
        if (cursor != null) {
            String _id;
            String codigoProduto;
            BigDecimal preco;
            BigDecimal precoTabela;
            BigDecimal desconto;
            int tabelaPreco;

            BigDecimal Um = new BigDecimal("1").setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_HALF_UP);
            BigDecimal Cem = new BigDecimal("100").setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_HALF_UP);

            // One transaction covers all the line updates, so a missing product undoes the lines
            // that were already updated.
            comecarTransacao("ArgosPedidos.db3");
            while (cursor.moveToNext()) {
                _id = cursor.getString(0);
                codigoProduto = cursor.getString(1);

                desconto = BigDecimal.ZERO;

                // Each line is looked up with its own stored price table, not a table passed in by
                // the caller.
                tabelaPreco = cursor.getInt(7);
                Cursor cursorProduto = RepositorioProduto.instance().retornarProdutoPorTabela_UF_e_Codigo(codigoProduto, UF, tabelaPreco);
                if (cursorProduto != null) {
                    if (cursorProduto.moveToFirst()) {
                        // Table price is the product's column-4 price times (1 - descontoComercial
                        // / 100), rounded half up. With two places, 80.00 and 5 give a factor of
                        // 0.95 and a table price of 76.00.
                        precoTabela = bigDecimal(cursorProduto.getString(4)).multiply(Um.subtract(descontoComercial.divide(Cem, Util.casasDecimaisOperacao() * 2, BigDecimal.ROUND_HALF_UP)).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_HALF_UP)).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_HALF_UP);
                        preco = Util.calcularPreco(precoTabela, desconto);
                        cursorProduto.close();
                    } else {
                        // A missing product or a null cursor both end the loop; the cursor close
                        // after the loop still runs after the break.
                        cursorProduto.close();
                        executado = false;
                        break;
                    }
                } else {
                    precoTabela = null;
                    preco = null;
                    executado = false;
                    break;
                }

                getDataBase("ArgosPedidos.db3").execSQL(
                        "UPDATE RascunhoPedidoItens SET"
                                + " \tdesconto = ?,"
                                + " \tpreco = ?,"
                                + " \tprecoTabela = ?"
                                + " WHERE"
                                + " \t_id = ? ",
                        new String[]{
                                desconto.toString(),
                                preco.toString(),
                                precoTabela.toString(),
                                _id
                        });
            }
            cursor.close();
        }
        // The caller sees false whenever the rollback was taken.
        if (executado) {
            finalizarTransacao("ArgosPedidos.db3");
        } else {
            rollbackTransacao("ArgosPedidos.db3");
        }

        return executado;
    }

}
